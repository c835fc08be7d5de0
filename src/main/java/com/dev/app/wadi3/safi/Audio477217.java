/*
 * Shows one playlist of audio tracks in a RecyclerView under a control bar, and drives playback
 * through a bound AudioService and track caching through a bound AudioCacheService. A playlist
 * that is not expandable is built at once from resource arrays; an expandable one is loaded,
 * expanded or saved by the playlist manager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field. onStart binds both services and
 * registers four local receivers, and onStop undoes all of it, so the service references and views
 * can be missing at many callbacks and are tested before use. syncServicePlaylist and the player
 * connection reconcile the activity's playlist with the service's, and PlaylistSyncTask reconciles
 * each track's cache entry with files on disk and playback off the main thread. Long-press
 * actions, the ringtone, notification and alarm permission chain, and the track-info dialogs make
 * up the rest.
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
 * The activity listens for its own control clicks, for row taps and for row long-presses; the
 * adapter receives this instance for both roles in refreshTrackList.
 */
public class Audio477217 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Request codes for requestPermissions, stored in permissionRequestCode while a request is
	 * open; each one also picks the RingtoneManager type that setRingtone receives once storage
	 * access is granted.
	 */
	protected static final int SET_RINGTONE_STORAGE_PERMISSION = 1;
	protected static final int SET_NOTIFICATION_SOUND_STORAGE_PERMISSION = 2;
	protected static final int SET_ALARM_SOUND_STORAGE_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it to resume the storage step.
	 */
	protected static final int WRITE_SETTINGS_PERMISSION = 50;
	private static boolean sEnabled = true;
	/**
	 * Last text put in the track title bar by setTrackTitle; saved in the instance state and
	 * compared against the no_track string to decide whether a title may be replaced.
	 */
	private String statusText;
	/**
	 * When true, the service connection and refreshTrackList start track 0 and clear it; onCreate
	 * resets it to false on every creation.
	 */
	private boolean refreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Records that the refresh spinner was requested while no refresh menu item existed yet;
	 * onCreateOptionsMenu replays the request once the item is inflated.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefresh;
	/**
	 * Whether the resource arrays describe a playlist that must go through the playlist manager;
	 * it also decides whether onStop saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Label resource used for share text when no track description can be built; resolved once in
	 * onCreate.
	 */
	int appLabelResId = -1;
	/**
	 * True while the track-info dialog (id 2) is open; cleared by the dialog's OK and cancel
	 * handlers and carried across recreation under ShowingTrackInfo.
	 */
	boolean showingTrackInfo;
	private int toolbarSwatchColor;
	/**
	 * The ringtone-type action and row that wait on a permission; both stay -1 when nothing waits
	 * and are reset after the action runs or the user declines at any step.
	 */
	@SuppressWarnings("RedundantFieldInitialization")
	private int permissionRequestCode = -1;
	@SuppressWarnings("RedundantFieldInitialization")
	private int permissionTrackIndex = -1;
	/**
	 * Playlist shown by the list; the connection callback may swap it for the service's own object
	 * when the two match, so both sides then read one object.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy, so it can still hold
	 * the service after onStop unbinds.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The running cache sync, if any; syncCache cancels it before starting a new one and onStop
	 * cancels it before unbinding the cache service.
	 */
	private PlaylistSyncTask cacheTask;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog, filled by showTrackInfo, restored in onCreate and saved
	 * in onSaveInstanceState; onPrepareDialog hides each section whose text is empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; saved under GettingTrackInfo
	 * so the fetch can start again after recreation.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * URI of the last live stream whose metadata fetch returned null; isNewHtml compares against
	 * it so that stream is not queried again.
	 */
	volatile String lastBadUrl;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private CacheItemHolder cacheItemHolder;
	private Toast toast = null;
	/**
	 * Tints for the control bar; applyToolbarColors replaces both with theme or swatch colors,
	 * activeColor for buttons and labels, inactiveColor for the shuffle and repeat indicators when
	 * off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceStarting marks a bind that was requested but has not connected yet; together with
	 * serviceBound it keeps onStart from binding twice, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Switches for the context menu entries and the share action; all start true and no code in
	 * this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * On connect, takes the service from the binder, redraws the control bar, restarts the
	 * blinking time for a paused current track, reconciles the two playlists and then serves any
	 * auto-play or pending refresh request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service reached through the binder may be null, which is why every later step
			// tests audioService first.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// If there's a pending position or track request, process it
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none: ours is handed over with retries reset
				// and auto-play off, so nothing starts by itself.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// The service doesn't have a playlist, so initialise it with ours
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					// If the playlists are the same (even if they're different objects)
					if (playlist.matches(audioServicePlaylist)) {
						// Use the same playlist object as the service
						playlist = audioServicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the shared object as well, so the list and the
						// service read the same current index.
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				// A track asked for by the start intent plays only if the service is stopped, or
				// paused on a different playlist, so it never cuts into other playback. Example:
				// service paused on this same playlist with autoPlayTrack 3 plays nothing, yet 3
				// is still consumed and reset to -1.
				if (autoPlayTrack >= 0) {
					boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The indicators follow the saved preferences rather than the service, so they show
			// the user's last choice even when the service holds other modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, calls selectFile and then loadAndMerge with the two cache file names before
	 * starting a sync, so rows show the loaded cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio477217_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheItemHolder = null;
		}
	};
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	/**
	 * Each tick toggles the current-time label between visible and invisible; it runs while
	 * playback is paused, and stopBlinking leaves the label visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Copies the service position into the seek bar and time label, then reschedules itself one
	 * second later only while the service is playing, so it stops by itself on pause or stop. A
	 * position of -1 shows the time as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Repeat in a second
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the start intent's AutoPlayTrack extra; -1 means none, and it goes back to
	 * -1 once served.
	 */
	private int autoPlayTrack = -1;

	public Audio477217() {
	}

	/**
	 * Builds share text for one item: the title, then whichever of album, artist and year are
	 * non-empty in parentheses joined by ", ", then the URI for remote items. Without a title only
	 * the URI is used. Example: title "Song", no album, artist "X", year "1999" gives "Song (X,
	 * 1999)" inside the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				description = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		// A null item, or one with neither title nor URI, still formats an empty description into
		// listening_to.
		return getString(R.string.listening_to, description);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the control bar and the list, restores dialog and status state, then obtains a
		// playlist; no service is bound here, that happens in onStart.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio477217_activity_title);

		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root declares instead of overriding it
			// with another id.
			musicStub.setInflatedId(View.NO_ID);
			View musicInflated = musicStub.inflate();
			if (musicInflated == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already cached, and each view missing from the
		// layout is skipped.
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Set up the track list
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// -1 marks appLabelResId as not resolved yet.
		if (appLabelResId == -1) {
			appLabelResId = AudioColors.getDefaultNameResId(this);
		}

		// Restore any active track info
		boolean showingTrackInfo = false;
		// The local flag becomes true either from the saved dialog state or when a fetch was
		// interrupted (a saved pendingItem), while the field keeps only the dialog state; both
		// feed the max-age choice below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// lastBadUrl comes back so a stream known to have failed is not queried again after
			// recreation.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A saved pendingItem means an info fetch was cut off; onPrepareDialog for dialog 3
			// starts it again when that managed dialog is shown anew.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved status text is put straight back into the title bar.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not replay the
		// requested track.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist;
		// only otherwise does a load or build start here.
		if (!Audio477217_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist isn't being loaded, so load or build it
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio477217_track_types,
					R.array.Audio477217_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Check to see if a new list needs to be generated
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the saved shuffle and repeat modes and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.assetPath = "Audio477217/playlist_907809_532887_477217";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio477217_track_files,
						R.array.Audio477217_track_titles, R.array.Audio477217_track_descriptions,
						R.array.Audio477217_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start the expandable flags are recomputed; after recreation the saved
			// values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio477217_track_types,
						R.array.Audio477217_track_files);
				needRefresh = playlistExpandable;
			}
			// While the manager expands, the refresh spinner is requested; with no menu yet this
			// only sets progressPending.
			if (Audio477217_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			//noinspection deprecation
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors derive its colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected boolean isParentReachable() {
		// The shared checker is asked with the "material" key.
		return themeChecker.isReachable(this, "material");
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
		return getString(R.string.Audio477217_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return classes;
	}

	private SharedPreferences getAudioPreferences() {
		// Preferences file for the shuffle and repeat choices, opened by a fixed name.
		return getSharedPreferences("com.dev.app.wadi3.safi.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default. Enum valueOf throws for a stored name that is no
	 * constant and never returns null, so the playlist or service fallback runs only when no
	 * preferences object comes back.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedMode = null;
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			String value = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			savedMode = Playlist.RepeatMode.valueOf(value);
		}
		if (savedMode == null) {
			savedMode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				savedMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedMode = audioService.getRepeatMode();
			}
		}
		return savedMode;
	}

	/**
	 * Same pattern as getSavedRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			String value = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			savedMode = Playlist.ShuffleMode.valueOf(value);
		}
		if (savedMode == null) {
			savedMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				savedMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedMode = audioService.getShuffleMode();
			}
		}
		return savedMode;
	}

	/**
	 * Stores the first fully visible row, 0 when the layout reports -1 for none, so
	 * refreshTrackList can scroll back to it, plus the playlist state name and current index.
	 * commit() writes synchronously on the calling thread.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int startupPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (startupPosition == -1) {
				startupPosition = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", startupPosition);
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
	 * True when the service holds a playlist matching ours, whatever its play state: paused and
	 * stopped still count.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Runs the cache sync again with the current playlist and services; a sync still running is
	 * cancelled first.
	 */
	private void syncCache() {
		// cancel(true) lets the running loop stop at its next isCancelled check and keeps its
		// onPostExecute from redrawing.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new PlaylistSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * A cached file counts only if the cache service is bound, the name is non-empty and a file
	 * exists at the path the service reports.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Called from a metadata task's listener; clears the pending fetch, then on the main thread
	 * closes progress dialog 3 and opens info dialog 2 with the result. Stream results add the
	 * song title and a status block; any other result keeps only the item title and description.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// Send a message to the main thread showing the results.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The comparison with TrackInfo.empty() uses !=, so only the object that call
					// returns is excluded here.
					if (info != null && info != TrackInfo.empty() && info.isStream()) {
						String newLine = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Tune" give "Radio", two line
						// separators, then "Tune"; an empty song title leaves just "Radio".
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								item.title + newLine + newLine + info.getSongTitle() : item.title;
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so those dialog sections
					// stay hidden for fetched info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					// Only a null result for a live stream marks its URI as bad; isNewHtml then
					// skips fetching it and empty info is shown instead.
					if (info == null && item.type.isLiveStream()) {
						lastBadUrl = item.uri;
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen, a granted permission resumes the stored storage
		// request; a refusal forgets the waiting action.
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestStoragePermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Applies the mode to our playlist and to the service's. When shuffling, the service's
	 * playlist is shuffled again only if sharesOrderWith(playlist) is false or we have no
	 * playlist, so one object is not reshuffled twice. The mode is persisted under PLAYLIST_MODE
	 * and announced when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = playlist != null ? !currentPlaylist.sharesOrderWith(playlist) : true;
				if (shuffle) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE tints the current icon with activeColor; SEQUENTIAL resets the icon and tints it
	 * with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = inactiveColor;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF is tinted inactive; ONE_TRACK takes the repeat-one icon and ALL_TRACKS the plain icon,
	 * both ending tinted with activeColor in SRC_IN mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = inactiveColor;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat mode reaches the service through its setRepeatMode and our playlist through its
	 * field, then is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons; callers tell them apart by the button id.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Records which action and row wait on storage permission, then asks for it, with a rationale
	 * dialog first when the platform suggests one, or, if already granted, sets the sound of the
	 * matching type at once and clears the record. A later grant arrives in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int permissionRequest, final int trackIndex) {
		this.permissionRequestCode = permissionRequest;
		this.permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										// permissionRequestCode still equals permissionRequest
										// here, since this dialog is the only step between.
										ActivityCompat.requestPermissions(
												Audio477217.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequest);
			}
		} else {
			switch (permissionRequest) {
				case SET_RINGTONE_STORAGE_PERMISSION:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_STORAGE_PERMISSION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_STORAGE_PERMISSION:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Only the first result is checked because one permission was requested. The stored row is
		// used, and both records are cleared whatever the outcome, also for codes passed to the
		// superclass.
		switch (requestCode) {
			case SET_RINGTONE_STORAGE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND_STORAGE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND_STORAGE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * From API 23 WRITE_SETTINGS must be granted on a system settings screen; OK opens it for this
	 * package with request code WRITE_SETTINGS_PERMISSION, and onActivityResult continues with the
	 * storage step.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
		this.permissionRequestCode = permissionRequest;
		this.permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dev.app.wadi3.safi"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * One Toast object is reused and only its text replaced on each call.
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
	 * With -1, activeColor comes from the toolbar theme's primary color and is left as it was if
	 * the theme attribute is absent; any other value is used directly. inactiveColor is the
	 * theme's secondary color relative to activeColor, or activeColor when there is no theme.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, res));
				activeColor = swatchColor;
			}
		} else {
			activeColor = swatchColor;
		}
		inactiveColor = activeColor;
		int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, res), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// Shuffle and repeat start inactive here; their update methods set the active tint
			// when a mode is on.
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 WRITE_SETTINGS is granted at install time, so it is reported as available.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its label for the error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
	 * and a phone radio for ringtones; each failure shows its own toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra(
							"com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra(
							"com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					ringtoneIntent.putExtra(
							"com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int rowNumber) {
		if (playlist == null || !playlist.isValidIndex(rowNumber)) {
			return;
		}
		AudioItem item = playlist.getItem(rowNumber);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, rowNumber, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, rowNumber, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, rowNumber, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, rowNumber, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, rowNumber, 0, R.string.audio_context_menu_share);
		}
		// Each playback and cache entry is offered where its handler acts: pause and stop on the
		// track the service plays from this list, the cache entries on downloadable tracks by their
		// cache state.
		final boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(rowNumber);
		if (!current || !audioService.isPlaying()) {
			// Group 15 marks play on the current row and 14 on any other; both are handled alike.
			menu.add(current ? 15 : 14, rowNumber, 0, R.string.audio_context_menu_play);
		} else {
			menu.add(16, rowNumber, 0, R.string.audio_context_menu_pause);
		}
		if (current && !audioService.isStopped()) {
			menu.add(17, rowNumber, 0, R.string.audio_context_menu_stop);
		}
		// Mark as finished needs the service and either this row being current or a cache service
		// to store the progress.
		if (audioService != null && (current || cacheService != null)) {
			menu.add(18, rowNumber, 0, R.string.audio_context_menu_mark_as_finished);
		}
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			// Without a bound cache service the state comes from CacheItem.empty().
			final CacheItem cacheItem = cacheService != null
					? cacheService.getCacheItem(item.uri) : CacheItem.empty();
			if (cacheItem.status == CacheItem.Status.QUEUED
					|| cacheItem.status == CacheItem.Status.DOWNLOADING) {
				menu.add(13, rowNumber, 0, R.string.audio_context_menu_cancel_download);
			} else if (cacheItem.downloaded) {
				menu.add(19, rowNumber, 0, R.string.audio_context_menu_remove_from_cache);
			} else {
				menu.add(11, rowNumber, 0, R.string.audio_context_menu_download);
				menu.add(12, rowNumber, 0, R.string.audio_context_menu_add_to_cache);
			}
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; PHONE_TYPE_NONE marks a device
	 * without a voice radio.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	// Handle picking an item from the long-press context menu
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row index set in onCreateItemContextMenu; items with id -1 go to the
		// superclass.
		final int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			// Stores the item and shows progress dialog 3; onPrepareDialog for that id starts the
			// fetch.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			// Each sound action first asks for WRITE_SETTINGS where canWriteSettings says it is
			// missing, then for storage; both steps carry the row index.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_RINGTONE_STORAGE_PERMISSION, index);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_STORAGE_PERMISSION, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_NOTIFICATION_SOUND_STORAGE_PERMISSION, index);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_STORAGE_PERMISSION, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_ALARM_SOUND_STORAGE_PERMISSION, index);
					} else {
						requestWriteSettingsPermission(SET_ALARM_SOUND_STORAGE_PERMISSION, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					// A share intent is started only when an item was found; the failure paths
					// show a toast and fall through to return true.
					Intent share = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String description = formatNowPlaying(item);
							if (description.length() == 0) {
								description = getString(
										R.string.listening_to,
										AudioColors.getLabel(this, appLabelResId));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
						return true;
					}
				}
				break;
			case 11:
				// Download and cache the track, then start playing it
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// When the download finishes, the cache service is given a PendingIntent
						// that sends a PLAY action with this track index, playlist id, manager
						// prefix and title to the audio service. Fresh request codes from
						// IdGenerator matter because PendingIntents differing only in extras would
						// otherwise be reused.
						int requestCode = IdGenerator.next();
						Playlist curPlaylist = playlist;
						String title = item.title;
						Intent onCacheDownloaded = new Intent("com.dev.app.wadi3.safi.audio.action.PLAY",
								null, this, AudioService.class);
						onCacheDownloaded.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", index);
						onCacheDownloaded.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
						if (curPlaylist != null) {
							onCacheDownloaded.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_ID",
									curPlaylist.id);
						}
						onCacheDownloaded.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_MANAGER_PREFIX",
								Audio477217_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							onCacheDownloaded.putExtra("com.dev.app.wadi3.safi.extra.TITLE", title);
						}
						// A second PendingIntent carries a load request for the saved playlist
						// file, passed inside the play intent.
						Intent saveIntent = Audio477217_PlaylistManager.createLoadIntent(
								this, "Audio477217_playlist.json");
						onCacheDownloaded.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										saveIntent, 0));
						PendingIntent onCacheDownloadedIntent = PendingIntent.getService(this,
								requestCode,
								onCacheDownloaded, 0);
						if (onCacheDownloadedIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true starts the service with the same play
							// intent.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true,
										onCacheDownloadedIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT",
										onCacheDownloadedIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				// Add to cache downloads without autoplay, directly when bound and by a DOWNLOAD
				// intent otherwise.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(item.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				// Cancel acts only with a bound cache service; without one the item is still
				// reported as handled.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only when the row is the service's current track of this
				// playlist; retries and auto-play are reset before the action intent goes out.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null,
							Audio477217.this,
							audioService.getClass());
					startService(audioServiceIntent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent audioServiceIntent = new Intent(audioService.getStopAction(), null,
							Audio477217.this, audioService.getClass());
					startService(audioServiceIntent);
					return true;
				}
				break;
			case 18:
				// On the playing row, mark as finished rewinds to 0 and stores progress 0 for its
				// URI; on any other row only the stored progress is reset, which needs the cache
				// service. The list is then redrawn.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						// Update the cache service storage
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Remove from cache deletes directly when bound and sends a DELETE intent
				// otherwise.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCached(item.uri);
							return true;
						}
						Intent deleteIntent = new Intent(
								"com.dev.app.wadi3.safi.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", item.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every group that reaches here counts as handled, even when its conditions were not met.
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the info dialog texts and the flags that onCreate reads back; the scroll offset is
		// read from the live dialog only while it is showing.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Handle creating and inflating the options menu (rendered by tapping the overflow button in the Actionbar).
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// menu for Activity
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With showShareAction true the share item is pinned to the toolbar with its icon;
		// otherwise it is removed.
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
		// The refresh item is kept only when needRefresh is set, and a spinner asked for earlier
		// through progressPending is applied now that the item exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean value = super.onCreateOptionsMenu(inflater, menu, false);
		return value;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved modes each time the menu is about to
		// open.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				int menuId = savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleItem = shuffleMenu.findItem(menuId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (savedRepeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				repeatItem = repeatMenu.findItem(menuId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean handled = false;
		Playlist.ShuffleMode mode = null;
		Playlist.RepeatMode repeatMode = null;
		switch (itemId) {
			case R.id.share:
				boolean handledShare = false;
				String description = "";
				// Share text prefers the service's now-playing text when the service is prepared,
				// adding the URI for remote items; a text equal to no_track counts as empty.
				// Otherwise the playlist's current item is formatted, and failing both the app
				// label is used.
				if (audioService != null) {
					if (audioService.isPrepared()) {
						description = audioService.getNowPlayingText();
						if (description != null && description.length() > 0 &&
								!description.equals(getString(R.string.no_track))) {
							description = getString(R.string.listening_to, description);
						} else {
							description = "";
						}
						AudioItem item = audioService.getCurrentItem();
						if (item != null && item.isRemote()) {
							if (description.length() > 0) {
								description += " ";
							}
							description += item.uri;
						}
						handledShare = true;
					}
				}
				if (!handledShare) {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							description = formatNowPlaying(playlist.getCurrentItem());
						}
					}
				}
				if (description.length() == 0) {
					description = getString(
							R.string.listening_to, AudioColors.getLabel(this, appLabelResId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(share);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, since the expanded playlist replaces the
				// list and refreshTrackList scrolls back to the saved row.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle entries leave handled false, so the superclass also sees them; the
				// repeat entries need a playlist to count as handled.
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
		}
		if (handled || super.onOptionsItemSelected(menuItem)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 shows track info from a view kept in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach its widgets; both close paths clear showingTrackInfo.
		// Dialog 3 is the fetch progress, and cancelling it cancels the running task.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		// For dialog 2 each section (artist, album, year, stream status, description) is shown
		// only when its text is non-empty, and the title falls back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String text = trackInfoTitle;
						boolean hasText = text != null && text.length() > 0;
						tv.setText(hasText ? text : getString(R.string.track_has_no_title));
					}
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View headerLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					boolean hasText = trackInfoArtist != null && trackInfoArtist.length() > 0;
					if (hasText) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.album_heading);
					headerLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					hasText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
					if (hasText) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.year_heading);
					headerLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					hasText = trackInfoYear != null && trackInfoYear.length() > 0;
					if (hasText) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					hasText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
					if (hasText) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.description_heading);
					headerLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionView =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					hasText = trackInfoDescription != null && trackInfoDescription.length() > 0;
					if (hasText) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView v = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (v != null) {
								// The scroll is restored in a posted runnable, after the new text
								// has been laid out, so the saved offset applies to measured
								// content.
								v.post(new Runnable() {
									@Override
									public void run() {
										v.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}

			}
		} else if (id == 3) {
			// For dialog 3 a metadata task is chosen by item kind: live streams go to
			// AudioInfoTask unless the URI is lastBadUrl, assets to AssetInfoTask through an asset
			// descriptor, and the rest to FileInfoTask; each listener reports through
			// showTrackInfo.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadUrl skips the fetch and shows empty
					// info.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo result) {
								showTrackInfo(item, result);
							}
						};
						MetadataTask metadataTask = new AudioInfoTask(listener);
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}
				pendingItem = item;
				MetadataTask.Listener listener = new MetadataTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo result) {
						showTrackInfo(item, result);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String filepath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch is dropped and dialog 3 is
						// removed from a posted runnable, after this preparation returns.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				FileInfoTask fileTask = new FileInfoTask(listener);
				pendingTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for instance after the fetch was cancelled, the empty progress
			// dialog is closed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so it does not report back to this activity after
		// destruction.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A null URI is never new. A URI equal to lastBadUrl isn't either.
	 */
	private boolean isNewHtml(String uri) {
		boolean newHtml = false;
		if (uri != null) {
			newHtml = !uri.equals(lastBadUrl);
		}
		return newHtml;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing and the service holds this playlist; one of
		// the two buttons is visible at a time.
		boolean showPauseButton = false;
		if (isPlaying) {
			showPauseButton = isCurrentPlaylistPlaying();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view is missing, so the text is still saved
		// and compared later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves our playlist to index, then hands it to the service and sends a PLAY intent with that
	 * index; nothing is sent without a service or if the adapter returns no item at index. When
	 * not yet bound, the same intent is used for the bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio477217.this, audioService.getClass());
				intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes refreshPlayerUi look it up again and
				// rewrite the now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play resumes at the playlist's current index, or 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						Audio477217.this, audioService.getClass());
				playIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getPauseAction(), null,
						Audio477217.this, audioService.getClass());
				startService(playIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null,
						Audio477217.this, audioService.getClass());
				startService(playIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is not on this playlist, prev and next only move our playlist's
			// position and redraw the list; nothing starts playing.
			if (isCurrentPlaylistPlaying()) {
				Intent playIntent = new Intent(audioService.getPreviousAction(), null,
						Audio477217.this, audioService.getClass());
				startService(playIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null,
						Audio477217.this, audioService.getClass());
				startService(playIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
			// saved mode.
			Playlist.ShuffleMode newShuffleMode = getSavedShuffleMode();
			if (newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
			// from the saved mode, with a toast for each step.
			Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();
			switch (newRepeatMode) {
				case OFF:
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Carries playback over to a freshly loaded or expanded playlist: if the service's playlist
	 * matches the new one, the new playlist's index is set to the item the service is really
	 * playing, it takes over the service's state, and it is installed in the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.checkState();
				// The callers store newPlaylist in playlist first, so the check compares the
				// service's playlist with the new one. If the tracks differ and it isn't the same
				// playlist either, the service is playing something unrelated: the method
				// returns, and neither its index nor its playlist is touched.
				if (!audioServicePlaylist.sameAs(playlist)) {
					if (!audioServicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Update the current track index
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					// The service's own index is reused when it still points at the playing item;
					// otherwise the item is searched in the new list. Example: the playing item
					// now at position 5 gives index 5; if neither search finds it, the index stays
					// -1 and the new playlist's index is left alone.
					if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							// First try to find the equivalent item based on the item itself
							trackIndex = newPlaylist.indexOf(nowPlaying);
							if (trackIndex == -1) {
								// Second try to find the equivalent item based on the track filename
								trackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Update the playback state
				newPlaylist.state = audioService.getState();
			}
			// Also reached when the service had no playlist at all; the new one is installed and
			// retries reset.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Seeds the manager with a base playlist built from the asset path and saved modes, then asks
	 * it to expand from the four resource arrays and save the result to Audio477217_playlist.json;
	 * PLAYLIST_EXPANDED or ERROR comes back by broadcast, and the spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio477217_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Audio477217/playlist_907809_532887_477217";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio477217_PlaylistManager.setCurrentPlaylist(expander.build());
		expand.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio477217_track_files);
		expand.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio477217_track_titles);
		expand.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio477217_track_descriptions);
		expand.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio477217_track_types);
		expand.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477217_playlist.json");
		expand.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		updateRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved JSON file with the given maximum age in milliseconds; a
	 * PLAYLIST_NOT_LOADED answer leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent load = new Intent("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.action.LOAD", null, this,
				Audio477217_PlaylistManager.class);
		load.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477217_playlist.json");
		load.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * intent starts, so the manager saves this object.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.action.SAVE", null, this,
				Audio477217_PlaylistManager.class);
		save.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477217_playlist.json");
		Audio477217_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * Reconciles each track's cache entry with the files on disk and with playback, off the main
	 * thread. The activity must be set before execute(); the task reads its playlist and services
	 * directly. It returns whether any entry changed, so the list is redrawn only then.
	 */
	final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio477217 activity;

		@Override
		protected Boolean doInBackground(Void... nothing) {
			Playlist playlist = activity.playlist;
			boolean modified = false;
			// Nothing is synced without both a playlist and a cache service.
			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// instead, and the status block further down is skipped because
					// playlistPlaying is false.
					AudioItem nowPlaying = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlaying);
							// The cache is keyed by the track URI
							if (activity.cacheService.isKnown(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								// A downloaded flag is cleared when caching is off or its file is
								// gone; a DOWNLOADED status without the flag is confirmed by the
								// file or reset to NONE.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled
											&& activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(key, false);
										modified = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheEnabled
											&& activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.Status.NONE);
									}
									modified = true;
								}
								// Queued entries start downloading when auto-download is on; a
								// PLAYING or STREAMING mark on a row that is not the current track
								// becomes STOPPED.
								CacheItem.Status cacheStatus = cacheItem.status;
								if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheStatus == CacheItem.Status.PLAYING
										|| cacheStatus == CacheItem.Status.STREAMING)
										&& (!playlistPlaying || !isNowPlaying)) {
									activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
									modified = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and any other state leaves it as
							// it was. Example: a paused current track is marked PAUSED and
							// modified becomes true.
							if (playlistPlaying && isNowPlaying) {
								CacheItem.Status playingStatus;
								if (audioService.isPlaying()) {
									playingStatus = audioService.isStreaming() ?
											CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									playingStatus = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setStatus(key, playingStatus);
								modified = true;
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flags and DOWNLOADED statuses
					// are reconciled; rows that already agree are skipped, so modified is set only
					// on a change.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							// The cache is keyed by the track URI
							if (activity.cacheService.isKnown(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								if (cacheItem.downloaded) {
									if (cacheEnabled
											&& activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(key, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled
											&& activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.Status.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(modified);
		}

		@Override
		protected void onPostExecute(Boolean modified) {
			// Redraw the list if something was updated
			if (!isCancelled() && modified.booleanValue() && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise keeps the request in
	 * progressPending for onCreateOptionsMenu.
	 */
	private void updateRefreshProgress() {
		boolean createAction = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			createAction = true;
		}
		if (createAction) {
			progressPending = true;
		} else {
			progressPending = false;
		}
	}

	/**
	 * Collapses the spinner if the item exists and drops any request not yet applied.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, runs a cache sync, scrolls
	 * to the row saved by savePlaybackState, then serves an auto-play or pending refresh request
	 * with the same rule as the service connection.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio477217));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int startupPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(startupPosition);
			}
		}
		if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                // Start the selected track if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    // Without any request there is nothing to start, and refreshPending is already
                    // false.
                    return;
                }
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                // Start the first track if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            }
			refreshPending = false;
		}
	}

	@Override
	protected void onStart() {
		// Binds the player with a START intent and the cache service, registers the four local
		// receivers and redraws the controls. Each receiver field doubles as a registered flag
		// that onStop clears.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent playerService = new Intent("com.dev.app.wadi3.safi.audio.action.START", null, this,
					AudioService.class);
			playerService.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
			bindService(playerService, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the player, for the cache entries and the sync.
		if (!cacheServiceBound) {
			// The result of bindService is kept, so a bind that could not be made leaves
			// cacheServiceBound false and is tried again on the next start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.wadi3.safi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dev.app.wadi3.safi.Audio477217.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED");
			filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio477217_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache sync is cancelled before the cache service is unbound, as the task reads that
		// service.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding is done while bound or while a bind is still pending. Resetting serviceStarting
		// lets the next onStart bind again.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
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
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		progressBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// The control bar background takes the swatch color, and textColor becomes the active
		// color of the controls, with -1 falling back to theme colors.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Redraws the control bar from the service. With this playlist on the service and the track
	 * prepared, it sets the seek range, position, total time and title and schedules
	 * progressUpdater while playing; otherwise the bar is disabled and reset to 0:00 with the
	 * no_track title.
	 */
	private void refreshPlayerUi() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				progressBar.setEnabled(true);
				if (audioService.isPrepared()) {
					progressBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text is set or it
					// reads no_track, so an error or stream text set earlier stays.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String currentPositionStr = "0:00";
					if (currentPosition != -1) {
						progressBar.setProgress(currentPosition);
						currentPositionStr = TimeFormatter.format(currentPosition);
					} else {
						progressBar.setProgress(0);
					}
					setCurrentTime(currentPositionStr);
					int totalDuration = audioService.getDuration();
					String totalDurationStr = "0:00";
					if (totalDuration != -1) {
						totalDurationStr = TimeFormatter.format(totalDuration);
					}
					setTotalTime(totalDurationStr);
					if (audioService.isPlaying()) {
						// Repeat in a second
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						// The fromUser flag b separates drags from this activity's own setProgress
						// calls, which would otherwise seek again; seeking only happens on the
						// current playlist.
						if (b && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(i);
							}
							setCurrentTime(TimeFormatter.format(i));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				// No track from this playlist is playing
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopBlinking() {
		// Leaves the time label visible whichever phase the blink was in.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onRestart() {
		// Back from stopped, an expandable playlist is refreshed from the manager's last status:
		// EXPANDED repeats the expansion and SAVED reloads the file with a 24-hour maximum age.
		super.onRestart();
		if (playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus playlistStatus = Audio477217_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and play state are saved on every pause so refreshTrackList can restore
		// them.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Handles the service's local broadcasts and ignores all of them while the service is on
	 * another playlist. STATE_CHANGED updates buttons, title and blinking and re-syncs the cache;
	 * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				// This doesn't affect us because the service isn't playing this playlist
				return;
			}
			if ("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dev.app.wadi3.safi.extra.STATE");
				int playerType = intent.getIntExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused blinks the current time until a later state calls stopBlinking.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				syncCache();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int progress = intent.getIntExtra("com.dev.app.wadi3.safi.extra.SEEK_POSITION", 0);
					progressBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String description = intent.getStringExtra("com.dev.app.wadi3.safi.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped, new text is blanked
				// unless the title already reads no_track.
				if (description == null ||
						description.length() == 0) {
					description = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						description = "";
					}
				}
				setTrackTitle(description);
			} else if ("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.dev.app.wadi3.safi.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.dev.app.wadi3.safi.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any DOWNLOADED, DELETED or LOADED cache broadcast starts a fresh sync, which cancels
			// one still running.
			syncCache();
		}
	}

	/**
	 * Adopts a playlist that the manager loaded or expanded, falls back to expansion when loading
	 * failed, and hides the spinner when expansion ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is computed before playlist is replaced: true when the service has no
				// playlist or one matching the old list, so the new object is installed in the
				// service afterwards.
				boolean playing = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));
				// The saved modes override whatever modes the loaded playlist carried.
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio477217_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// A loaded playlist is written back through savePlaylist right away.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() ==
								AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playing = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio477217_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshProgress();
			} else if ("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.dev.app.wadi3.safi.Audio477217.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING hides the spinner; loading and saving errors change
					// nothing. valueOf throws on an unknown status name.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
