/*
 * Shows a playlist of audio tracks with player controls and drives playback through a bound
 * AudioService and offline copies through a bound AudioCacheService. The playlist is either built
 * straight from resource arrays or loaded, expanded and saved by the Audio477211_PlaylistManager
 * service, whose results come back as local broadcasts and are handed over through its static
 * last-playlist slot. The playlist field, audioService and audioCacheService are shared by the
 * click handlers, the receivers and the background CacheSyncTask. Binding and receiver
 * registration happen in onStart and are undone in onStop. Track info goes through managed dialogs
 * 3 (progress, which starts the fetch) and 2 (result). Ringtone requests pass through the
 * write-settings screen and the storage permission before SetRingtoneService is started.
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
 * Listens for clicks on the music control buttons and for row clicks and context menus from
 * PlaylistAdapter; the adapter receives this activity for all three roles in
 * refreshPlaylistAdapter.
 */
public class Audio477211 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	/** Used to check if parent activity (if any) is reachable. */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not resolved yet; onCreate fills it from AudioColors, and the share actions use it
	 * for the app label when no track text is available.
	 */
	int appLabelResId = -1;
	/**
	 * Kept only when onToolbarSwatchReady receives a swatch other than -1; it becomes the
	 * background of the music controls.
	 */
	private int toolbarSwatchColor;
	/**
	 * Tint for the controls and for an indicator that is on; applyToolbarColors replaces this
	 * initial value once the toolbar colours are known.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when off; applyToolbarColors derives it from
	 * activeColor.
	 */
	private int inactiveColor = -536870913;

	private boolean configRetained;
	/**
	 * Read by onServiceConnected and refreshPlaylistAdapter, which play track 0 when it is set and
	 * no autoPlayTrack is pending, and then clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Playlist position from the starting intent's "AutoPlayTrack" extra, -1 for none. Whichever
	 * of onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service
	 * consumes it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; it is saved in the
	 * instance state and compared with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only in
	 * that case.
	 */
	private boolean refreshNeeded;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu honours it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Null until the options menu is built with a refresh item, and null again when the item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * One Toast instance is reused, so each message from showToast replaces the text of the
	 * previous one instead of creating a new toast.
	 */
	private Toast toast = null;

    /**
     * The four flags below are true in this class and gate both the context menu entries and their
     * handlers in onContextItemSelected.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Set from Playlist.isExpandable or the saved state; when true the playlist is loaded in
     * onCreate and onRestart and saved in onStop through the manager service.
     */
    private boolean playlistExpandable;
	/**
	 * Request code 1, 2 or 3 kept across the rationale dialog, the system settings screen and the
	 * permission callback; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that goes with pendingRequestCode; cleared to -1 together with it.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * When false the share item is removed from the options menu.
	 */
	private boolean shareMenuEnabled = true;

	/** Holds metadata until a dialog is ready to show it. */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoYear;
	/**
	 * Vertical scroll of the description in the track info dialog, saved in onSaveInstanceState
	 * and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and refilled in onPrepareDialog
	 * each time the dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be visible; its OK and cancel listeners clear it, and it
	 * decides whether onPrepareDialog fills the view.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of a live stream whose info fetch gave null; while it matches, a new request for that
	 * stream skips the fetch and shows empty stream info.
	 */
	volatile String lastBadUrl;
	/**
	 * Item whose info is being fetched or is about to be fetched when dialog 3 is prepared; its
	 * presence in the saved state means a fetch was running.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	MetadataTask trackInfoTask;

    /**
     * The receivers below are registered in onStart and unregistered and nulled in onStop, so null
     * means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // This is the playlist that will be filled out.  If there is a service,
    // it should have the same playlist.
    private Playlist playlist;

    /**
     * Set in onCreate; several methods call getAdapter on it without a null check and so rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is stored as "listIndex" by savePlaybackState and scrolled back
     * to in refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;

    // Synchronization with background tasks (thread)
    private final Handler uiHandler = new Handler();

    // MusicPlayer support:
	private TextView trackTitleView;
	/**
	 * Re-found on every refreshPlaybackUi and nulled in onStop; its maximum is the service's track
	 * duration and its progress the current position in the same units.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * At most one sync is kept; syncCache cancels the previous task before starting a new one and
	 * onStop cancels it.
	 */
	private CacheSyncTask syncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Service binding and communication
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been requested; together with serviceBound it stops onStart from
	 * binding twice and tells onStop an unbind is needed.
	 */
	private boolean bindPending = false;
	private AudioService audioService;
	/**
	 * Set from the binder on connection; read on the background thread by CacheSyncTask and by the
	 * context menu to pick cache entries.
	 */
	private AudioCacheService audioCacheService;
	private CacheItemHolder cacheTaskHolder;
	/**
	 * Holds the return value of bindService, so it is false when binding could not start, and
	 * onStop only unbinds when it is true.
	 */
	private boolean audioCacheBound;

	// Blinks the current time while playback is paused
	private boolean blinkVisible = false;

	/**
	 * On connection the service's playlist and this activity's playlist are reconciled: a
	 * non-empty service playlist that matches ours replaces our object, so both sides share one
	 * instance with the service's current index and state; an empty or missing one is replaced by
	 * ours. Any pending auto-play is then started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder's reference may yield null, which is why every later use in this method
			// checks audioService first.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// Restarts the blinking time when the service was already paused on this list before
			// the activity bound to it.
			if (audioService != null && isServicePlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					// Adopting the service's instance keeps what the service is playing; the
					// adapter is pointed at the same object so its rows follow the service.
					if (playlist.matches(svcPlaylist)) {
						playlist = svcPlaylist;
						// Resets the retry counter and turns the service's own auto-play off, so
						// only the explicit play below starts a track.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
					// After adoption the lists always match, so a service paused on this list
					// keeps its track; only a stopped service, or one paused on another list, is
					// told to play. Example: autoPlayTrack 2 and service stopped plays position 2.
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn after the playlist may have been replaced, using the stored
			// modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * The cache service is first pointed at the shared cache file, then the entries kept for this
	 * activity are merged in, and a cache sync runs once both are done.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio477211_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// A disconnected cache service also drops the holder for its task.
			cacheTaskHolder = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible, so running it repeatedly
	 * makes the time blink while playback is paused; stopProgressBlink stops it and forces the
	 * view visible.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runs while the service plays: reads the position, moves the seek bar and time text, and
	 * posts itself again one second later only while isPlaying is true, so the chain ends by
	 * itself when playback stops and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					// A position of -1 means the service has none, so the text shows 0:00 instead
					// of a formatted time.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio477211.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

   /*
     * Private helper methods
     */

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install time, so only newer
		// releases need the runtime check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
	    }
    }

	/**
	 * A null TelephonyManager also counts as having telephony, so only a device that reports
	 * PHONE_TYPE_NONE is treated as lacking it; the ringtone entry and the ringtone type depend on
	 * this.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) return true;
		return false;
    }

	/**
	 * The pending code and type are stored first, so the rationale dialog and
	 * onRequestPermissionsResult can resume the same request. requestCode 1, 2 or 3 selects
	 * ringtone, notification or alarm. trackIndex carries the playlist position from the context
	 * menu, not a sound type.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Any other request code performs nothing, and the pending values are still cleared
			// below.
			switch (requestCode) {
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
			// Cleared after the work is started so a later permission callback does not repeat it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Shown when the user has refused before; OK repeats the system request with the
			// stored code, while Cancel, other buttons and dismissal drop the pending request.
			showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// showConfirmDialog attaches this one listener to both buttons, so the
							// button is told apart by which.
							switch (which) {

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio477211.this,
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
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;

						}
					});

		}
		else {
			// requestCode is passed back to onRequestPermissionsResult
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
	}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this package; the screen is started with request code 50, and onActivityResult resumes with
	 * requestStoragePermission if the permission is then granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package name in this URI has to match the application's
								// package for the settings screen to show this app.
								intent.setData(Uri.parse("package:com.dev.app.wadi3.safi"));
								startActivityForResult(intent, 50);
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
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Asks the manager service to read the saved JSON playlist if it is younger than maxAge
	 * milliseconds; the outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which leads to
	 * expandPlaylist. Example: 86400000 accepts a file saved within the last 24 hours.
	 */
	private void loadPlaylist(long maxAge) {
 		Intent loadIntent = new Intent("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.action.LOAD", null, this,
        		Audio477211_PlaylistManager.class);
        loadIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477211_playlist.json");
        loadIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void setTrackTitle(String title) {
		// statusText is stored before the view lookup, so saved state and comparisons see the
		// title even when the controls are not inflated.
		statusText = title;
		// The view is looked up lazily and cached; onStop and playTrackAt null it so the next call
		// finds it again.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		// Looked up lazily and cached; unlike the title view it is not cleared in onStop.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTimeText(String currentTimeText) {
		// Also the view that progressBlinker hides and shows.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Runs the cache sync again with the current playlist and services; a sync still running is
	 * cancelled first.
	 */
	private void syncCache() {
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		// The activity is attached before execute because doInBackground reads the playlist and
		// both services through it.
		syncTask.activity = this;
		syncTask.execute();
	}

	private void stopProgressBlink() {
		// Forces the time visible, so stopping in the middle of a blink never leaves it hidden.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		// Both indicators are drawn from the stored modes rather than from the playlist objects.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The path is the cache entry's file name; the cache service turns it into a full path. No
	 * service, a null name or an empty name count as not available.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * SEQUENTIAL resets the shuffle icon with the inactive tint, SHUFFLE keeps the icon with the
	 * active tint, and any other mode falls back to the inactive look and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				v.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				v.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
	 * repeat icon active; the tint for the first three is applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				v.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				v.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				v.setImageDrawable(getResources().
								getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(ThemeUtils
						.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				v.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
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
	 * Applies the mode to this activity's playlist and to the service's, persists it under
	 * "PLAYLIST_MODE" and optionally toasts; shuffling happens at the moment SHUFFLE is chosen.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately only when it does not share its order
				// with ours, so a shared order is not shuffled a second time.
				if (playlist == null || !svcPlaylist.sharesOrderWith(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor prefEdit = preferences.edit();
			if (prefEdit != null) {
				prefEdit.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				prefEdit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service gets the mode first, then this playlist; the choice is persisted under
	 * "REPEAT_MODE" so getRepeatMode and the next start see it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor prefEdit = preferences.edit();
			if (prefEdit != null) {
				prefEdit.putString("REPEAT_MODE", mode.name());
				prefEdit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * A named preferences file for the modes; it is distinct from the per-activity file returned
	 * by the inherited getPreferences(int) that holds the list position.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.dev.app.wadi3.safi.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins; it defaults to SEQUENTIAL when absent, and a stored name that is not a
	 * constant makes valueOf throw IllegalArgumentException. The playlist and service are
	 * consulted only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
							preferences.getString("PLAYLIST_MODE",
									Playlist.ShuffleMode.SEQUENTIAL.name()));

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
	 * Same order as getShuffleMode: stored name, default OFF, and the playlist or service only
	 * when preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
							preferences.getString("REPEAT_MODE",
									Playlist.RepeatMode.OFF.name()));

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
	 * Writes to the per-activity preferences file; NO_POSITION, as for an empty or unlaid list, is
	 * stored as 0. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPos == RecyclerView.NO_POSITION) {
				listPos = 0;
			}
			// This is the inherited per-activity file, not the named file from the private
			// getPreferences helper.
			SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
			if (savedState != null) {
				SharedPreferences.Editor prefEdit = savedState.edit();
				if (prefEdit != null) {
					prefEdit.putInt("listIndex", listPos);
					if (playlist != null) {
						prefEdit.putString("playerState",
								playlist.state.name());
						prefEdit.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					prefEdit.commit();
				}
			}
		}
	}

	/**
	 * trackIndex is a playlist position. The checks run in order: storage mounted, playlist
	 * present, valid index, not a live stream, and telephony for the ringtone type. Each failure
	 * shows its own toast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state stops here
		// with a toast naming the sound type.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							// Start the service that does all the work
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service receives the item, the playlist folder the item's path
							// is relative to, and the RingtoneManager type.
							intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
	    			Toast.makeText(this,
	    					R.string.error_could_not_get_selected_item,
	    					Toast.LENGTH_LONG).show();
	    		}
	    	} else {
	    		Toast.makeText(this,
	    				R.string.error_no_playlist,
	    				Toast.LENGTH_LONG).show();
	    	}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Maps a RingtoneManager type to its label; every caller in this class passes one of the three
     * handled types, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
    	int resId;
    	switch (soundType) {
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
    		throw new IllegalArgumentException(
    				"Invalid type: " + soundType);
    	}
    	return getString(resId);
    }
    
    /**
     * Re-finds the seek bar each time because onStop clears it. When the service plays this
     * playlist the bar is enabled, filled from the service and the progress updater restarted;
     * otherwise every control is reset to the idle look.
     */
    private void refreshPlaybackUi() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar == null) return;
    	if (audioService != null && isServicePlayingPlaylist()) {
    		seekBar.setEnabled(true);
    		// Duration and position are only asked for once the service reports its player
    		// prepared; before that the bar just shows 0.
    		if (audioService.isPrepared()) {
    			seekBar.setMax(audioService.getDuration());
    			// The title is only replaced when unset or showing no_track, so another status
    			// text such as an error message is kept.
    			if (trackTitleView == null || statusText == null
    					|| statusText.equals(getString(R.string.no_track))) {
    				setTrackTitle(audioService.getNowPlayingText());
    			}
    			String text;
    			int seekPos = audioService.getCurrentPosition();
    			if (seekPos != -1) {
    				seekBar.setProgress(seekPos);
    				text = TimeFormatter.format(seekPos);
    			}
    			else {
    				seekBar.setProgress(0);
    				text = "0:00";
    			}
    			setCurrentTimeText(text);
    			int totalTime = audioService.getDuration();
    			// A duration of -1 means the service has none yet, shown as 0:00.
    			if (totalTime != -1) {
    				text = TimeFormatter.format(totalTime);
    			}
    			else {
    				text = "0:00";
    			}
    			setTotalTimeText(text);
    			if (audioService.isPlaying()) {
    				seekBar.postDelayed(progressUpdater, 1000);
    			}
    		}
    		else {
    			seekBar.setProgress(0);
    		}
    		// The listener is set again on every call; it only acts for changes made by the user.
    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                							  int progress, boolean fromUser) {
                	// fromUser keeps the updater's own setProgress calls from seeking; a drag
                	// while the service plays another list only moves the time text.
                	if (fromUser && audioService != null) {
                		if (isServicePlayingPlaylist()) {
                			audioService.seekTo(progress);
                		}
                		setCurrentTimeText(TimeFormatter.format(progress));
                	}
                }
            });
    		updatePlayPauseButtons(audioService.isPlaying());
    	}
        else {
        	seekBar.setEnabled(false);
        	seekBar.setProgress(0);
        	updatePlayPauseButtons(false);
        	setCurrentTimeText("0:00");
        	setTotalTimeText("0:00");
        	setTrackTitle(getString(R.string.no_track));
        	stopProgressBlink();
            // Rows are redrawn so they match the idle player.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
        }
    }

    /**
     * Shows exactly one of the two buttons; a service playing another list counts as not playing
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	boolean playing = (isPlaying && isServicePlayingPlaylist());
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
	 * The same listener serves OK and Cancel, so callers switch on the button id; back or outside
	 * taps reach cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady is
     * set so onCreateOptionsMenu does it once the item is found.
     */
    private void showRefreshAction() {
        boolean startProgressWhenReady = true;
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	}
    	progressWhenReady = startProgressWhenReady;
    }

    /**
     * progressWhenReady is cleared too, so a menu built later does not show progress.
     */
    private void hideRefreshAction() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    	progressWhenReady = false;
    }

    /**
     * True when the service is bound and its playlist matches ours; it says nothing about whether
     * the service is actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null &&
        		playlist.matches(audioService.getPlaylist());
    }

	/**
	 * A colour of -1 means take the toolbar theme's primary colour; if the theme attribute is
	 * absent activeColor keeps its previous value. inactiveColor starts equal to activeColor and
	 * is replaced by the theme's secondary colour when the theme exists.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, adds the URI for
     * remote items, and wraps the result in the listening_to string. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". Without a title only the URI is used.
     */
    private String describeTrack(AudioItem item) {
    	String desc = "";
    	if (item != null) {
    		String title = item.title;
    		if (title == null || title.length() == 0) {
    			if (item.uri != null && item.uri.length() > 0) {
    				desc = item.uri;
    			}
   			}
   			else {
   				String artist = item.artist;
   				String album = item.album;
   				String year = item.year;
   				boolean hasArtist = (artist != null && artist.length() > 0);
   				boolean hasAlbum = (album != null && album.length() > 0);
   				boolean hasYear = (year != null && year.length() > 0);
   				if (hasArtist || hasAlbum || hasYear) {
   					desc = title + " (";
   					if (hasArtist) {
   						desc += artist;
   						if (hasAlbum) {
   							desc += ", " + album;
   						}
   						if (hasYear) {
   							desc += ", " + year;
   						}
   					}
   					else if (hasAlbum) {
   						desc += album;
   						if (hasYear) {
   							desc += ", " + year;
   						}
   					}
   					else {
   						if (hasYear) {
   							desc += year;
   						}
   					}
   					desc += ")";
   				}
   				else {
   					desc = title;
   				}
   				// Only reached for titled items, so an untitled item never shows its URI twice.
   				if (item.isRemote()) {
   					if (desc.length() > 0) {
   						desc += " ";
   					}
   					desc += item.uri;
   				}
   			}
    	}
    	return getString(R.string.listening_to, desc);
	}

    /**
     * This returns true for any non-null text that differs from lastBadUrl. Null never counts as
     * changed.
     */
    private boolean hasHtmlChanged(String uri) {
    	if (uri != null && !uri.equals(lastBadUrl)) {
    		return true;
    	}
    	return false;
    }

	/**
	 * Clears the task and pending item at once, then posts the dialog work to the UI thread
	 * because callers may run off it. Stream items get Shoutcast statistics; artist, album and
	 * year are blanked for them.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					removeDialog(3); // Getting Track Info message
					String shoutcastInfo;
					// Identity with TrackInfo.empty() is how the known-bad-stream path asks for a
					// dialog without statistics.
					if (info == null || info == TrackInfo.empty()) {
						// There is no extra Shoutcast info
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					else {
						String lf = System.getProperty("line.separator");
						boolean hasSongName = info.getSongTitle().length() > 0;
						// With a song name the title becomes the item title, a blank line and the
						// song. Example: "Radio" and "Tune" give "Radio", separator, separator,
						// "Tune".
						trackInfoTitle = hasSongName ?
								item.title + lf + lf + info.getSongTitle()
								: item.title;
						StringBuilder builder = new StringBuilder();
						// A non-zero status is reported as online.
						builder.append(getString(info.status != 0 ?
                				R.string.metadata_status_online :
                				R.string.metadata_status_offline)).append(lf);
						builder.append(getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)).append(lf);
						builder.append(getString(R.string.metadata_peak_listeners,
								info.peakListeners)).append(lf);
						builder.append(getString(R.string.metadata_max_listeners,
								info.maxListeners)).append(lf);
						builder.append(getString(R.string.metadata_bitrate,
								info.bitrate));
						shoutcastInfo = builder.toString();
					}
					trackInfoShoutcast = shoutcastInfo;
					// Cannot set any of these on Shoutcast streams
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // Track Info dialog
					// A null result for a live stream records its URI, so the next request for it
					// skips the fetch via hasHtmlChanged.
					if (info == null && item.type.isLiveStream()) {
						lastBadUrl = item.uri;
					}
				}
			});
		}
	}

	private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands the given playlist to the service, carrying over the service's current track and
     * playback state. When the service holds a different list that does not match the new one,
     * nothing is handed over.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
    		    Playlist.checkState();
            	if (!svcPlaylist.sameAs(this.playlist)) {
            		if (!svcPlaylist.matches(playlist)) {
            			return;
            		}
    		    	// The service's index is trusted only when the item at that index is the
    		    	// service's current item; otherwise the current item is searched in the new
    		    	// list, first by item and then by URI. Example: the playing track moved from 3
    		    	// to 5 after a reload, so index 5 is chosen.
    		    	int svcCurrentTrack = svcPlaylist.getCurrentIndex();
    		    	// Find the currently playing track (if any) in the new playlist
    		    	if (svcCurrentTrack == -1  ||
    		    			!AudioItem.areSame(svcPlaylist.getItem(svcCurrentTrack),
    		    					audioService.getCurrentItem())) {
    		    		AudioItem svcCurrentItem = audioService.getCurrentItem();
    		    		if (svcCurrentItem != null) {
    		    			svcCurrentTrack = playlist.indexOf(svcCurrentItem);
    		    			if (svcCurrentTrack == -1) {
    		    				svcCurrentTrack = playlist.indexOfUri(svcCurrentItem.uri);
    		    			}
    		    		}
    		    		else {
    		    			svcCurrentTrack = -1;
    		    		}
    		    	}
    		    	// An index that was not found (-1) leaves the new list's current index
    		    	// unchanged.
    		    	if (playlist.isValidIndex(svcCurrentTrack)) {
    			    	playlist.setCurrentIndex(svcCurrentTrack);
    		    	}
	            }
		    	// The state is copied whenever the service has a playlist, even when the lists
		    	// were already the same.
		    	playlist.state =
		    			audioService.getState();
		    }
		    audioService.setPlaylist(playlist);
		    audioService.retryCount = 0;
        }
    }

    /**
     * Puts a placeholder playlist carrying the asset path and the stored modes into the manager's
     * static slot, then asks the manager to expand it from the resource arrays and save the result
     * as JSON. Completion arrives as PLAYLIST_EXPANDED or ERROR, and refresh progress is shown
     * meanwhile.
     */
    private void expandPlaylist() {
    	Intent expandIntent = new Intent("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.action.EXPAND",
    			null, getApplicationContext(), Audio477211_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.assetPath = "Audio477211/playlist_907809_532887_477211";
    	expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
    	expander.ownerClassName = this.getClass().getName();
    	Audio477211_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio477211_track_files);
        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio477211_track_titles);
        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio477211_track_descriptions);
        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio477211_track_types);
        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME",
                "Audio477211_playlist.json");
        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
		showRefreshAction();
    }

    /**
     * Creates the adapter on first use or rebinds it to the current playlist, resyncs the cache,
     * restores the saved scroll row and then runs any pending auto-play. Without both a playlist
     * and a service, auto-play is left for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
    	if (recyclerView == null) {
    		return;
    	}
    	if (recyclerView.getAdapter() == null) {
    		// Create new
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
    				playlist, R.layout.audio_list_row_audio477211));
    	}
    	else {
    		// Or recycle existing
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
    	}
    	syncCache();
    	// The scroll row comes from the per-activity preferences file written by
    	// savePlaybackState.
    	SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    	if (preferences != null) {
    		int listIndex = preferences.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(listIndex);
    		}
    	}
    	if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
            	boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
        		// A service already playing or paused on this list keeps its track; only a stopped
        		// one, or one paused on another list, is told to play.
        		if (audioService.isStopped() ||
        				(audioService.isPaused() &&
        						!playlistsMatch)) {
       	    		playTrackAt(autoPlayTrack);
           		}
    	    	autoPlayTrack = -1;
    		}
            else {
            	if (autoPlayPending) {
                	boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
            		if (audioService.isStopped() ||
            				(audioService.isPaused() &&
            						!playlistsMatch)) {
            			playTrackAt(0);
            		}
            	}
            	else {
            		// Nothing was pending, so autoPlayPending is left untouched.
            		return;
            	}
            }
    		autoPlayPending = false;
    	}
    }

    /**
     * The playlist goes through the manager's static slot before the service starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
    	Intent saveIntent = new Intent("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.action.SAVE",
    			null, this, Audio477211_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477211_playlist.json");
        Audio477211_PlaylistManager.setLastPlaylist(playlist);
   		startService(saveIntent);
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and asks it to play the
     * position. The item is read through the adapter, so a position the adapter cannot resolve
     * does nothing; nothing is sent without a connected service.
     */
    private void playTrackAt(int position) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem item = adapter != null ?
    			(AudioItem) adapter.getItem(position) : null;
    	if (item != null) {
	    	if (audioService != null) {
	    		audioService.setPlaylist(playlist);
	    		audioService.retryCount = 0;
	    		audioService.setAutoPlay(false);
			    Intent playIntent = new Intent(audioService.getPlayAction(),
		    			null, this, audioService.getClass());
		        playIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", position);
		        startService(playIntent);
	    		// The title view is dropped so the next setTrackTitle looks it up again.
	    		trackTitleView = null;
	        	// If the service is not bound yet the same intent is used to bind it; otherwise
	        	// the UI is refreshed at once.
	        	if (!serviceBound) {
					bindPending = true;
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
	    		}
	    		else {
	    			refreshPlaybackUi();
	    		}
	    	}
    	}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio477211_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id instead of taking the stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
            	stub.setVisibility(View.GONE);
            }
        }
        // These views only exist once the controls have been inflated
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		/* Performance hint that all items are the same size */
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the share actions need it for the fallback label.
        if (appLabelResId == -1) {
			appLabelResId = AudioColors.getDefaultNameResId(this);
        }

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must stay identical to the one written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was running when the state was saved.
			gettingTrackInfo = (pendingTrackInfoItem != null);
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			setTrackTitle(statusText);
        	}
    		progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so a recreated activity does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here, so only explicit code sets it later.
		autoPlayPending = false;

		// When the manager is already loading or expanding, a new load is not started and the
		// running one's broadcast delivers the playlist.
		if (!Audio477211_PlaylistManager.isLoadingOrExpanding(this)) {
       		playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio477211_track_types,
                    R.array.Audio477211_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 1000 * 60 * 60 * 24 = 86400000 ms, so a saved playlist up to one day old is
				// accepted.
				long maxAge = 1000L * 60 * 60 * 24;
				if (showingTrackInfo || gettingTrackInfo) {
					// Ensure that the first refresh will use whatever we have
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = "Audio477211/playlist_907809_532887_477211";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
        				R.array.Audio477211_track_files,
                        R.array.Audio477211_track_titles,
                        R.array.Audio477211_track_descriptions,
                        R.array.Audio477211_track_types);
				resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
  				// The playlist exists immediately on this path, so the adapter is bound without
  				// waiting for a broadcast.
  				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
        }
        else {
        	if (savedInstanceState == null) {
       			playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio477211_track_types,
                        R.array.Audio477211_track_files);
				// Decided only on a fresh start; after recreation the saved value restored above
				// is kept.
				refreshNeeded = playlistExpandable;
			}
			// The menu is usually not built yet, so this only records progressWhenReady.
			if (Audio477211_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
        }

		// Hardware volume keys adjust the music stream while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

	    Display display = ((WindowManager) getSystemService(
	    		WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	// The rotation at creation is recorded.
	    	lastRotation = display.getRotation();
	    }

		// -1 asks applyToolbarColors to use the toolbar theme's colour until onToolbarSwatchReady
		// supplies one.
		applyToolbarColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						// removeDialog discards the managed dialog, so the next showDialog(3)
						// creates it again and onPrepareDialog starts a new fetch.
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title shows the track_has_no_title text instead.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, rule and text share one visibility, so an empty field
				// hides its whole section.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Captured as final for the callbacks below.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams use the stream info task and report through showTrackInfo; other
				// items read tags from the file or asset.
				if (item.type.isLiveStream()) {
					// A stream is fetched only when its uri is not the one in lastBadUrl.
					// Otherwise the dialog opens at once with empty stream info.
					if (hasHtmlChanged(item.uri)) {
						pendingTrackInfoItem = item;
						AudioInfoTask streamTask = new AudioInfoTask(new MetadataTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(item, info);
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					// A known-bad stream opens the dialog at once; the non-null empty info keeps
					// lastBadUrl as it is.
					showTrackInfo(item, TrackInfo.empty());
					return;
				}
				pendingTrackInfoItem = item;
				MetadataTask.Listener listener = new MetadataTask.Listener() {
					@Override
					public void onTrackInfo(final TrackInfo tags) {
						// A null result turns every tag into null, so the title below falls back
						// to the item title and the other sections are hidden.
						final String title = tags != null ? tags.title : null, artist = tags != null ? tags.artist : null, album = tags != null ? tags.album : null, year = tags != null ? tags.year : null;
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (uiHandler != null) {
							// The result may arrive off the UI thread, so the dialog swap is
							// posted to uiHandler.
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset URIs are relative to the playlist folder when it is set. Example:
						// folder "music" and URI "a.mp3" open "music/a.mp3"; an empty folder opens
						// "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Anything neither live stream nor asset is read from its URI by the file info
				// task.
				FileInfoTask urlTask = new FileInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item the progress dialog is just removed.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

    /**
     * Called just before the menu is shown. Any updates to the menu items (enabled, text,
     * context menu entries, etc.) should be performed in this method.
     *
     * @param menu Menu that will be shown; its contents can be modified
     * @return true if the menu is to be displayed; if false is returned the menu is not shown
     */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL marks the "on" entry.
                MenuItem item = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK is the last case, so it needs no break; a mode not listed keeps
                // repeat_mode_off.
                switch (mode) {
                case OFF:
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(
				R.string.Audio477211_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is forced into the toolbar with its icon.
        if (shareMenuEnabled) {
	   	   	MenuItem shareMenu = menu.findItem(R.id.share);
	   	    if (shareMenu != null) {
	   	    	shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	   	    	if (shareMenu != null) {
	   		    	shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	   		    	shareMenu.setIcon(R.drawable.ic_share_black_24dp);
	   	    	}
	   	    }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist; a progress request made before
        // the menu existed is applied now.
        if (refreshNeeded) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressWhenReady) {
	        	showRefreshAction();
	        }
        }
        else {
	        refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is loaded again into the same layout once the delayed load is signalled.
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
    		break;
    	case R.id.share:
			// Share text priority: the service's now-playing text plus the URI for a remote track,
			// else a description of the playlist's current track, else the app label.
			String sharedText = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null &&
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					sharedText = this.getString(R.string.listening_to, title);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.isRemote()) {
					if (sharedText.length() > 0) {
						sharedText += " ";
					}
					sharedText += playingItem.uri;
				}
			}
			else if (playlist != null) {
	        	int currentIndex = playlist.getCurrentIndex();
	        	if (currentIndex != -1) {
	    			sharedText =
	    					describeTrack(playlist.getCurrentItem());
	        	}
			}
			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to,
						AudioColors.getLabel(this, appLabelResId));
			}
		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
		    startActivity(shareIntent);
            break;
    	case R.id.refresh:
    		// The list position is saved before expanding, so refreshPlaylistAdapter can scroll
    		// back once the expanded playlist arrives.
    		savePlaybackState();
            expandPlaylist();
    		getAnalyticsEventName();
    		getActivityTitleForAnalytics();
    		break;
    	case R.id.shuffle_mode_on:
			// Shuffle changes are applied and then passed on to the superclass as unhandled.
			handled = false;
    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    	case R.id.shuffle_mode_off:
			handled = false;
    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    	case R.id.repeat_mode_off:
			// Repeat changes need a playlist; without one the item is passed to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
    	case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
    	case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
        case R.id.stop:
        	// Stop is sent as an intent to the service class rather than as a direct call.
        	if (audioService != null) {
        		startService(new Intent(audioService.getStopAction(),
        				null, this, audioService.getClass()));
        	}
        	break;
        default:
        	handled = false;
        }

    	if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
    	    }
		}
    	return true;
    }

	// Save instance state for restore in onCreate, if activity is destroyed
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		// Written only when a fetch is pending, since onCreate treats the key's presence as a
		// fetch in progress.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is taken from the live dialog view so a recreated dialog reopens at
		// the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(
					R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * bindPending stops a second bind while one is in progress. The four receivers registered
	 * here are unregistered in onStop, so each start registers them once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Reads the player type preference on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent bindIntent = new Intent("com.dev.app.wadi3.safi.audio.action.START", null, this,
					AudioService.class);
			// The bind intent always names player type 0.
			bindIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the player, for the cache entries and the sync.
		if (!audioCacheBound) {
			// The bind result is kept, so a failed bind is retried on the next start.
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.wadi3.safi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.wadi3.safi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dev.app.wadi3.safi.Audio477211.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED");
			filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Draws the controls from whatever service state is known; onServiceConnected refreshes
		// again once the binding completes.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus status = Audio477211_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio477211_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// bindPending counts too, so a binding still in progress is released.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so a later refresh or recreation can scroll
		// back.
		savePlaybackState();
		configRetained = false;
	}

	/**
	 * Called when the activity has detected the user's press of the back key.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }

	/** ActivityCompat.OnRequestPermissionsResultCallback **/

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Codes 1 to 3 match those sent by requestStoragePermission. pendingTrackIndex holds the
		// playlist position. The pending values are cleared whether or not the permission was
		// granted.
		switch (requestCode) {
			case 1:
				// An empty grantResults array, as when the request is interrupted, counts as
				// denied.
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
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Other request codes belong to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 50 is the code used by requestWriteSettingsPermission; the stored request resumes
			// only when both pending values are set and the permission is now granted.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** OnClickListener **/

	@Override
	public void onClick(View v) {
		int id;
		if (v != null) {
			id = v.getId();
		}
		else {
			return;
		}
		if (id == R.id.play) {
    		if (audioService != null) {
    			// The current playlist is given to the service before playing, so play always
    			// starts from this list's current index, or 0 without a playlist.
    			audioService.setPlaylist(playlist);
    			audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
    	    			null, this, audioService.getClass());
                playIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX",
    	    			playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                startService(playIntent);
    			getAnalyticsEventName();
    			getActivityTitleForAnalytics();
    		}
    	} else if (id == R.id.pause) {
    		if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    	null, this, audioService.getClass());
                startService(pauseIntent);
            }
    	} else if (id == R.id.stop) {
    		if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    	null, this, audioService.getClass());
                startService(stopIntent);
            }
    	} else if (id == R.id.prev) {
    		// Only a service playing this list is told to skip; otherwise only the playlist cursor
    		// moves and the rows redraw, with nothing played.
    		if (isServicePlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                    	null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
            	if (playlist != null) {
    	            playlist.previous();
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
                }
            	else {
            		Toast.makeText(this,
            				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	        }
	    	}
    	} else if (id == R.id.next) {
    		if (isServicePlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                    	null, this, audioService.getClass());
                startService(nextIntent);
            }
    		else {
                if (playlist != null) {
        		    playlist.next(Playlist.AdvanceReason.MANUAL);
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
                }
                else {
            		Toast.makeText(this, R.string.error_no_playlist,
            				Toast.LENGTH_LONG).show();
    	        }
            }
    	} else if (id == R.id.indicator_shuffle) {
    		// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
    		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
       			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
           				this.getString(R.string.audio_shuffle_is_on));
    		}
    		else {
       			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
           				this.getString(R.string.audio_shuffle_is_off));
    		}
    	} else if (id == R.id.indicator_repeat) {
    		// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    		Playlist.RepeatMode repeatMode = getRepeatMode();
   			switch (repeatMode) {
    		case OFF:
               	setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
               			this.getString(R.string.repeating_current_song));
               	break;
    		case ONE_TRACK:
               	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
               			this.getString(R.string.repeating_all_songs));
               	break;
    		case ALL_TRACKS:
               	setRepeatMode(Playlist.RepeatMode.OFF,
               			this.getString(R.string.repeat_is_off));
               	break;
    		default:
    			break;
    		}
    	}
	}

	@Override
    public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
   		playTrackAt(position);
        getAnalyticsEventName();
		getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    	if (playlist == null || !playlist.isValidIndex(position)) {
    		return;
    	}
    	AudioItem item = playlist.getItem(position);
    	if (item != null) {
   			menu.setHeaderTitle(item.title);
   			menu.add(6, position, 0,
   					R.string.audio_context_menu_track_info);
    	}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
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
		// Each playback and cache entry is offered where its handler acts: pause and stop on the
		// track the service plays from this list, the cache entries on downloadable tracks by
		// their cache state.
		boolean current = isServicePlayingPlaylist() && playlist.isCurrentIndex(position);
		// current implies a bound service, so audioService is safe to read here. Group 14 plays a
		// track that is not current, 15 resumes the current one, 16 pauses it while it plays.
		if (!current || !audioService.isPlaying()) {
			menu.add(current ? 15 : 14, position, 0, R.string.audio_context_menu_play);
		} else {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (current && !audioService.isStopped()) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		if (audioService != null && (current || audioCacheService != null)) {
			menu.add(18, position, 0, R.string.audio_context_menu_mark_as_finished);
		}
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			// Without a bound cache service the item is judged from CacheItem.empty().
			CacheItem cacheItem = audioCacheService != null
					? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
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

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int index = menuItem.getItemId();
        if (index == -1) {
        	return super.onContextItemSelected(menuItem);
        }

    	boolean logEvent = false;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
        case 1:
			if (ringtoneEnabled) {
				// Write-settings permission is obtained first, then storage, before the ringtone
				// service is started.
				if (canWriteSettings()) {
					requestStoragePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
    		break;
        case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
    		break;
        case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
    		break;
        case 4:
        	Intent shareIntent = null;
        	if (shareEnabled) {
            	if (playlist != null) {
            		AudioItem item = playlist.getItem(index);
    				if (item != null) {
    		    		String sharedText =
    		    				describeTrack(item);
    		    		if (sharedText.length() == 0) {
    		    			sharedText = this.getString(R.string.listening_to,
    		    					AudioColors.getLabel(this, appLabelResId));
    		    		}
    		    	    shareIntent = new Intent(Intent.ACTION_SEND);
    		    	    shareIntent.setType("text/plain");
    		    	    shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
    				}
					else {
		    			Toast.makeText(this, R.string.error_could_not_get_selected_item,
		    					Toast.LENGTH_LONG).show();
		    		}
		    	}
				else {
	    			Toast.makeText(this, R.string.error_no_playlist,
	    					Toast.LENGTH_LONG).show();
		        }
	        	if (shareIntent != null) {
	            	startActivity(shareIntent);
	        	}
        	}
    	    break;
        case 6:
            // Track info is requested by setting the pending item and showing dialog 3, whose
            // preparation starts the fetch.
            if (playlist != null) {
            	AudioItem item = playlist.getItem(index);
            	if (item != null) {
    				if (item.type.isLiveStream()) {
    					pendingTrackInfoItem = item;
    					showDialog(3);
    				}
    				else {
						pendingTrackInfoItem = item;
						showDialog(3);
    				}
            	}
    		}
    		break;
        case 11:
        	if (playlist != null) {
        		AudioItem item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
			   		// Each PendingIntent gets its own request code, so two downloads do not
			   		// collapse into one PendingIntent.
			   		int playIntentId = IdGenerator.next();
					boolean usePlaylist = (playlist != null);
					String title = item.title;
			        Intent playAction = new Intent("com.dev.app.wadi3.safi.audio.action.PLAY",
			    			null, this, AudioService.class);
			        playAction.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", index);
			        playAction.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
			        if (usePlaylist) {
						playAction.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_ID",
								playlist.id);
			        }
                    playAction.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio477211_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playAction.putExtra("com.dev.app.wadi3.safi.extra.TITLE", title);
					}
					// The load intent lets the play action reload this JSON playlist when the
					// activity is gone.
					Intent loadIntent = Audio477211_PlaylistManager.
							createLoadIntent(this, "Audio477211_playlist.json");
					playAction.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									IdGenerator.next(), loadIntent, 0));
			        PendingIntent playOfflinePendingIntent = PendingIntent.getService(this,
			        			playIntentId, playAction, 0);
			        if (playOfflinePendingIntent != null) {
				        // A bound cache service starts the download directly with auto-play;
				        // otherwise the same request is sent to the service as a DOWNLOAD intent.
				        if (audioCacheService != null) {
						    audioCacheService.download(item.uri,
						    		false, // not streaming
						    		true, // autoPlay has been requested
						    		playOfflinePendingIntent);
				        }
				        else {
				        	// We don't have a cache service object,
				        	// so send an intent to start the service
							Intent intent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
					        intent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI",
					    			item.uri);
					        intent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY",
					        		true);
					        intent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT",
			        					playOfflinePendingIntent);
   	    					startService(intent);
                        }
				    	logEvent = true;
			        }
			        else {
    			        Toast.makeText(Audio477211.this,
        			        R.string.error_unable_to_start_audio_service,
        			        Toast.LENGTH_LONG).show();
			        }
				}
        	}
        	break;
        case 12:
        	if (playlist != null) {
        		AudioItem item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
					// Caches the file without playing it afterwards.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(item.uri);
				    }
					else {
						Intent intent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
				        intent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI",
		    					item.uri);
			            intent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY",
		        					false);
	        			startService(intent);
					}
			    }
			}
        	break;
        case 13:
        	// Cancelling needs a bound cache service.
        	if (playlist != null && audioCacheService != null) {
        		AudioItem item = playlist.getItem(index);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
        	break;
        case 14:
        case 15:
		    playTrackAt(index);
	    	logEvent = true;
        	break;
        case 16:
        	if (audioService != null) {
        		// Pause and stop act only when the position is the current track of the list the
        		// service plays.
        		boolean playlistsMatch = (playlist != null &&
        				playlist.matches(
        						audioService.getPlaylist()));
       			if (playlistsMatch && playlist.isCurrentIndex(index)) {
       				audioService.retryCount = 0;
           			audioService.setAutoPlay(false);
           			Intent pauseIntent = new Intent(audioService.getPauseAction(),
           					null, this, audioService.getClass());
           			startService(pauseIntent);
       			}
        	}
        	break;
        case 17:
        	if (audioService != null) {
        		boolean playlistsMatch = (playlist != null &&
        				playlist.matches(
        						audioService.getPlaylist()));
       			if (playlistsMatch && playlist.isCurrentIndex(index)) {
       				audioService.retryCount = 0;
           			audioService.setAutoPlay(false);
           			Intent stopIntent = new Intent(audioService.getStopAction(),
           					null, this, audioService.getClass());
           			startService(stopIntent);
       			}
        	}
        	break;
        case 18:
        	if (audioService != null && playlist != null) {
        		boolean updated = false;
        		boolean playlistsMatch = playlist.matches(
        						audioService.getPlaylist());
       			// For the current track the player is rewound and its cached progress reset; for
       			// any other track only the cached progress is reset, which needs the cache
       			// service.
       			if (playlistsMatch && playlist.isCurrentIndex(index)) {
       				audioService.retryCount = 0;
           			audioService.setAutoPlay(false);
           			audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(index), 0);
					}
           			updated = true;
       			}
       			else if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.getUri(index), 0);
       				updated = true;
       			}
       			if (updated) {
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
       			}
        	}
			break;
        case 19:
        	if (playlist != null) {
        		AudioItem item = playlist.getItem(index);
				if (item != null) {
					String trackUri = item.uri;
					// Deletes the cached copy directly when bound, otherwise through a DELETE
					// intent.
					if (audioCacheService != null) {
						audioCacheService.deleteCached(trackUri);
				    }
                    else {
						Intent intent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
				        intent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI",
		    					trackUri);
    					startService(intent);
				    }
				}
			}
        	break;
        default:
			return super.onContextItemSelected(menuItem);
        }

        if (logEvent) {
        	getAnalyticsEventName();
			getActivityTitleForAnalytics();
        }
    	return true;
    }

	
	/*
	 * Broadcast receivers for playback and ringtones
	 */
    
    public class AudioServiceReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (!isServicePlayingPlaylist()) return;
			if ("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
						"com.dev.app.wadi3.safi.extra.STATE");
				intent.getIntExtra(
						"com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
				// The state extra holds a PlaybackState constant name.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(
									stateString);
				// Preparing and Stopped reset the position display; Playing runs a full refresh,
				// which restarts the progress updater; Paused starts the blinking time.
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(
								audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
		        	stopProgressBlink();
	    			if (seekBar != null) {
	    				seekBar.setProgress(0);
	    			}
					setCurrentTimeText("0:00");
		        	break;
				case Stopped:
	    			if (seekBar == null) {
	    				seekBar = (SeekBar) findViewById(R.id.seekbar);
	    			}
	    			if (seekBar != null) {
	    				seekBar.setProgress(0);
	    			}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
		        	stopProgressBlink();
		        	// A stopped player blanks the title unless it already shows no_track.
		        	if (statusText != null &&
		        			!statusText.equals(getString(R.string.no_track))) {
		        		setTrackTitle("");
		        	}
		        	break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
		        	stopProgressBlink();
		        	break;
				case Paused:
					updatePlayPauseButtons(false);
		        	if (progressBlinker != null) {
		        		progressBlinker.start();
		        	}
		        	break;

				default:
		        	break;
				}
				// Every state change resyncs the cache and redraws rows.
				syncCache();
    			RecyclerView.Adapter adapter =
    					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
    				// Position updates default to 0 when the extra is missing.
    				int seekPos = intent.getIntExtra(
    						"com.dev.app.wadi3.safi.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(seekPos);
    				setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent.getStringExtra(
						"com.dev.app.wadi3.safi.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a stopped player that already shows other text
				// gets a blank title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() ==
								AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Currently unhandled
			}
			else if ("com.dev.app.wadi3.safi.broadcast.ERROR"
					.equals(action)) {
	    		String errorMessage = intent.getStringExtra(
	    				"com.dev.app.wadi3.safi.extra.ERROR_MESSAGE");
	    		if (errorMessage != null) {
	    			setTrackTitle(errorMessage);
	    		}
			}
    	}
    }
    
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
			if ("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dev.app.wadi3.safi.SetRingtoneService.ERROR".equals(action)) {
			}
    	}
    }
    
    /**
     * Handles the manager's results: a loaded or expanded playlist replaces this one and is passed
     * to the service; a failed load leads to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Computed before the playlist field is replaced, so the service counts as
    			// following this activity only if it had no list or matched the old one.
    			boolean syncService = (audioService != null &&
    					(audioService.getPlaylist() == null ||
    							audioService.getPlaylist().matches(
        								playlist)));
    			// The stored modes override whatever the loaded file contains.
    			Playlist.RepeatMode repeatMode = getRepeatMode();
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			Playlist loadedPlaylist = Audio477211_PlaylistManager.getLastPlaylist();
			    if (loadedPlaylist != null) {
			    	playlist = loadedPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;
    				syncServicePlaylist(playlist);
    				refreshPlaylistAdapter();
    		    	updateShuffleIndicator(getShuffleMode());
    		    	updateRepeatIndicator(getRepeatMode());
			    	// The loaded playlist, now with the stored modes, is saved back through the
			    	// manager.
			    	savePlaylist();
				    if (syncService) {
		    			audioService.setPlaylist(playlist);
		    			audioService.retryCount = 0;
		    		}
				    refreshPlaybackUi();
				    if (audioService != null && isServicePlayingPlaylist() &&
				    		audioService.getState() ==
		    				AudioService.PlaybackState.Paused) {
		    			if (progressBlinker != null) {
		    				progressBlinker.start();
		    			}
			    	}
	   		   }
    		}
    		else if ("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
       			// No usable saved playlist, so it is built again from the resources.
       			expandPlaylist();
			}
    		else if ("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean syncService = (audioService != null &&
    					(audioService.getPlaylist() == null ||
    							audioService.getPlaylist().matches(
        								playlist)));
    			Playlist.RepeatMode repeatMode = getRepeatMode();
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			Playlist expandedPlaylist = Audio477211_PlaylistManager.getLastPlaylist();
			    if (expandedPlaylist != null) {
			    	playlist = expandedPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;
    				syncServicePlaylist(playlist);
    				refreshPlaylistAdapter();
    		    	updateShuffleIndicator(getShuffleMode());
    		    	updateRepeatIndicator(getRepeatMode());
				    if (syncService) {
		    			audioService.setPlaylist(playlist);
		    			audioService.retryCount = 0;
		    		}
	   		   }
    			// Expansion is finished, so refresh progress is hidden whether or not a playlist
    			// arrived.
    			hideRefreshAction();
    		}
    		else if ("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		}
    		else if ("com.dev.app.wadi3.safi.Audio477211.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String statusString = intent.getStringExtra(
    					"com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS");
    			if (statusString != null) {
    				// The status extra holds a PlaylistStatus constant name.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
    				switch (status) {
    				case ERROR_EXPANDING:
    			        hideRefreshAction();
    					break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					}
    			}
    		}
    	}
	}

    /**
     * Any download, delete or load broadcast from the cache service triggers a new cache sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			syncCache();
		}
	}

	/** Brings cache states of the playlist's items in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask {
		Audio477211 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a background thread and reads the activity's fields directly, so the
			// playlist and services seen are those at the moment the task starts.
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (player != null) {
					boolean playlistsMatch = currentPlaylist.matches(player.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in as the
					// current item.
					AudioItem currentItem = playlistsMatch ? player.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// Example: an entry marked downloaded whose file is missing,
									// or whose cache is disabled, is marked not downloaded.
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								// The status comes from the entry read before the updates above.
								CacheItem.Status status = cacheItem.status;
								// Queued items start downloading when auto-download is allowed.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!playlistsMatch || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the
							// player's state; a player neither playing nor paused leaves its
							// status alone.
							if (playlistsMatch && isCurrent) {
								AudioCacheService service;
								CacheItem.Status newStatus;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.Status.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!player.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.Status.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the downloaded flag and the file on disk are
					// reconciled.
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Whether any entry changed, read by onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled
			// meanwhile.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
