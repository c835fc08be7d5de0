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
 * Playlist screen with player controls. It binds to AudioService while started and listens for
 * local broadcasts from the audio service, the ringtone service and the playlist manager.
 */
public class Audio477206 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means the name resource hasn't been resolved yet. onCreate resolves it once.
	 */
	int defaultNameResId = -1;
	static private boolean defaultEnabled = true;
	static private AndromoActivity.ParentChecker parentChecker =
			new AndromoActivity.ParentChecker();

    private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * serviceBound is true only between onServiceConnected and the unbind in onStop or a
	 * disconnect.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private LocalBroadcastManager broadcastManager;
	private boolean playlistExpandable;
	private boolean needRefresh;
	private boolean progressWhenReady;
	private boolean retainedState;
	private boolean refreshPending;
	/**
	 * -1 in either field means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int accentColor = -536870913; // Accent color for the player controls
	private int tintColor = -536870913; // Tint color for the shuffle and repeat indicators
	private int toolbarColor;
	private boolean blinkVisible = false;
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private Toast toast = null;
	private int rotation = -1;
	/**
	 * -1 means no track was asked to autoplay.
	 */
	private int autoPlayTrack = -1;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean ringtoneEnabled = true;
	private PlayerType playerType = PlayerType.STREAM;
	private final Handler handler = new Handler();
	private MenuItem refreshMenuItem;
	private AudioCacheService cacheService;
	private CacheItemHolder cacheItemHolder;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder carries a reference to the service object that can come back null. That
			// is why every use below tests audioService first.
			audioService = (AudioService) (((ServiceBinder) binder).serviceReference.get());
			serviceBound = true;
			refreshPlayerUi();

			if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinkHandler != null) {
					blinkHandler.start();
				}
			}

			if(playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();

				if(current != null && current.size() != 0) {
					// The service already holds this list, so its object is adopted and the
					// adapter is repointed to it. The activity and the service then share one
					// playlist.
					if(playlist.matches(current)) {
						// The service is already using this playlist, so take over its copy
						playlist = current;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if(adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// autoPlayTrack comes from the launching intent and is used only once. It and
				// refreshPending are cleared so a later reconnect does not restart playback.
				if(autoPlayTrack >= 0) {
					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if(refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) (((ServiceBinder) binder).serviceReference.get());
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio477206_cache.dat");
			syncCache();
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheItemHolder = null;
		}
	};

	// Toggles the current time field to make it blink while paused
	private BlinkController blinkHandler = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seekbar and current time once per second while playing
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// This runnable reposts itself only while the service is playing. Pausing or stopping
			// ends the loop, and so does onStop, because it nulls seekBar.
			if(audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();

				// A position of -1 means the service has none, so the time shows 0:00.
				if(position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	private ImageButton button_play;
	private ImageButton button_pause;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the toolbar
		setToolbarTitle(R.string.Audio477206_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id it has in the music_controls layout.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();

			if(stubView == null) {
				// Stub was not inflated, so don't leave it there
				stub.setVisibility(View.GONE);
			}
		}

		// Create the on-click listeners
		if(button_play == null) {
			button_play = (ImageButton) findViewById(R.id.play);
		}

		if(button_play != null) {
			button_play.setOnClickListener(this);
		}

		if(button_pause == null) {
			button_pause = (ImageButton) findViewById(R.id.pause);
		}

		if(button_pause != null) {
			button_pause.setOnClickListener(this);
		}

		ImageButton button_prev = (ImageButton) findViewById(R.id.prev);

		if(button_prev != null) {
			button_prev.setOnClickListener(this);
		}

		ImageButton button_next = (ImageButton) findViewById(R.id.next);

		if(button_next != null) {
			button_next.setOnClickListener(this);
		}

		// Create shuffle/repeat indicator callbacks
		ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if(indicator_shuffle != null) {
			indicator_shuffle.setOnClickListener(this);
		}

		ImageButton indicator_repeat = (ImageButton) findViewById(R.id.indicator_repeat);

		if(indicator_repeat != null) {
			indicator_repeat.setOnClickListener(this);
		}

		// Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if(defaultNameResId == -1) {
			defaultNameResId = AudioColors.getDefaultNameResId(this);
		}

		Intent intent;
		boolean showingTrackInfo = false;

		// Each key read here must match a key written in onSaveInstanceState.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was still pending counts as showing track info, so the playlist load
			// below uses a max age of 0.
			if(pendingItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();

		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// On first use the code decides between expanding in the background and building the list
		// right away from resources.
		if(!Audio477206_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine whether the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio477206_track_types, R.array.Audio477206_track_files);

			// Expand or load the playlist
			if(playlistExpandable) {
				needRefresh = true;
				// Playlist could be expanded, so load it
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				// Playlist cannot be expanded, so build it here for immediate use
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// This asset path must match the one in expandPlaylist, or the two ways of
				// building the list will disagree.
				expander.assetPath = "Audio477206/playlist_907809_532887_477206";

				Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio477206_track_files, R.array.Audio477206_track_titles, R.array.Audio477206_track_descriptions, R.array.Audio477206_track_types);

				filledExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.ownerClassName = getClass().getName();
				// The list is built synchronously here, so refreshPlaylistView can show it at
				// once.
				playlist = filledExpander.build();

				refreshPlaylistView();
			}
		} else {
			// A status has already been determined for this device
			if(savedInstanceState == null) {
				// Not an orientation change or other activity recreation, so recheck whether the playlist can be expanded
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio477206_track_types, R.array.Audio477206_track_files);
				needRefresh = playlistExpandable;
			}

			if(Audio477206_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the banner ad if enabled
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation Detector
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null) {
			rotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors use the toolbar theme's color.
		applyThemeColors(-1);
	}

	/**
	* Called when delayed ads are loaded.
	*/
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the banner ad if enabled
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	* Called when the activity is started.
	*/
    @Override
    protected void onStart() {
        super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;

            Intent bindIntent = new Intent("com.dev.app.wadi3.safi.audio.action.START", null, this, AudioService.class);

            // Player type 0 is also what onClick and the cache download path send.
            bindIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		// The cache service is bound beside the player, for the cache entries and the sync.
		if(!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up receiver for broadcasts
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED");

			filter.addAction("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.wadi3.safi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Set up receiver for SetRingtoneService broadcasts
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.dev.app.wadi3.safi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set up receiver for PlaylistManager broadcasts
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED");
			filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Refresh the player UI for the current playlist
		refreshPlayerUi();
    }

    /**
     * Called when the activity is stopped, but may be restarted shortly.
     */
    @Override
    protected void onStop() {
        super.onStop();
		
		// Save the state
		if(playlistExpandable && !Audio477206_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop sync task (no need to wait for it)
		if(cacheSyncTask != null) {
			// After cancel, onPostExecute no longer runs, so the task will not touch the list
			// after the activity stops.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service if we are bound to it
		if(this.serviceBound || this.serviceStarting) {
			// serviceStarting is reset as well, so the next onStart binds again.
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Remove receivers
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if(cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The views might not be valid in the future, so release them
		titleView = null;
		seekBar = null;

		// Stop the refresh animation
		stopRefreshAnimation();
    }

	/**
	* Called when the activity is no longer visible.
	*/
	@Override
	protected void onPause() {
		super.onPause();
		// The list position and the current track are stored each time the activity leaves the
		// foreground.
		savePlaylistState();
		retainedState = false;
	}

	/**
	* Called before the activity is destroyed.
	*/
	@Override
	protected void onDestroy() {
		// Any track info fetch still running is cancelled, and its item is dropped.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	* Called when the activity's state needs to be saved.
	* @param outState A Bundle to receive any saved state.
	*/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The key is written only while a fetch is pending, so a restore gets null otherwise.
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is left out, and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);

			if(v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	* Called when the activity's state is being restored.
	* @param savedInstanceState A Bundle containing saved state.
	*/
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	* Called when the activity comes to the foreground.
	*/
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	* Called when the activity is restarted after having been stopped.
	*/
	@Override
	protected void onRestart() {
		super.onRestart();  
		
		// Only expandable playlists can change in the background, so only they check for a new
		// status.
		if(playlistExpandable) {
			AdBanner.refresh();

			// Check for a new status for this device
			PlaylistStatus status = Audio477206_PlaylistManager.getStatus(this);

			// The return skips the load below. Expanding saves a fresh copy and broadcasts
			// PLAYLIST_EXPANDED.
			if(status == PlaylistStatus.EXPANDED) {
				// Expand the playlist and save it
				expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED) {
				// Playlist has been saved, so load it
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	* Returns a retained object or null if this activity did not previously
	* exist (used for state persistence).
	* 
	* @return Information about the activity to be retained.
	*/
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This marks the instance as kept across a configuration change. The next onPause clears
		// the flag again.
		retainedState = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	* Called when the activity is about to be minimized by the user
	* pressing the home button.
	*/
	protected void onUserLeaveHint() {
	}

	/**
	* Called before a dialog is about to be shown.
	* @param id ID of the dialog we are about to show.
	* @param dialog Dialog we are about to show, allowing you to modify it before it is shown.
	*/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
			case 2: // Track info
				if(showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

					if(tv != null) {
						// An empty or missing title falls back to track_has_no_title. Each section
						// below is hidden as a group (heading, divider line and text) when its
						// value is null or empty.
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if(tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}

						if(line != null) {
							line.setVisibility(View.GONE);
						}

						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if(tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}

						if(line != null) {
							line.setVisibility(View.GONE);
						}

						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if(tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}

						if(line != null) {
							line.setVisibility(View.GONE);
						}

						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if(tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}

						if(line != null) {
							line.setVisibility(View.GONE);
						}

						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if(tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if(scrollView != null) {
								// The scroll is posted so it runs after the new description is
								// laid out. ScrollView clamps scrollTo to the content height it
								// currently has.
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}

						if(line != null) {
							line.setVisibility(View.GONE);
						}

						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}

				break;

			case 3: { // Getting track info
				// A final copy is kept for the callbacks. The field itself is cleared by
				// showTrackInfo or by a cancel.
				final AudioItem item = pendingItem;

				if(item != null) {
					// A live stream is queried only when its address differs from lastBadUrl.
					// Otherwise empty info is shown at once.
					if(item.type.isLiveStream()) {
						if(hasNewHtml(item.uri)) {
							pendingItem = item;

							AudioInfoTask streamTask = new AudioInfoTask(new MetadataTask.Listener() {
								public void onTrackInfo(TrackInfo info) {
									showTrackInfo(item, info);
								}
							});

							pendingTask = streamTask;
							streamTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, TrackInfo.empty());
						}
					} else {
						pendingItem = item;

						MetadataTask.Listener callback = new MetadataTask.Listener() {
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(item, info);
							}
						};

						if(item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);

							pendingTask = assetTask;

							try {
								String assetPath = item.uri;
								String folder = playlist != null ? playlist.folder : null;

								// Worked example: folder "music" and uri "a.mp3" open
								// "music/a.mp3". A null or empty folder uses the uri as it is.
								if(folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}

								AssetFileDescriptor fd = getAssets().openFd(assetPath);

								assetTask.execute(new AssetFileDescriptor[] {fd});
							} catch(IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if(handler != null) {
									handler.post(new Runnable() {
										public void run() {
											showTrackInfo(item, TrackInfo.empty());
										}
									});
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(callback);

							pendingTask = fileTask;
							fileTask.execute(new String[] {item.uri});
						}
					}
				} else if(handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}

				break;
			}
		}
	}

	/**
	* Called to create a dialog to be shown.
	* @param id ID of the dialog we want to create.
	* @return The dialog we want to create.
	*/
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog retVal = null;

		switch(id) {
			case 2: // Track info
				// The view is inflated once per dialog creation. onPrepareDialog fills it in each
				// time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retVal = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                                // Clearing the flag on dismiss or cancel keeps the dialog from
	                                // reappearing after recreation.
	                                showingTrackInfo = false;
	                        }
	                })
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                        public void onCancel(DialogInterface dialog) {
	                                showingTrackInfo = false;
	                        }
	                })
	                .create();
				break;

			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancel only acts while a task is pending. removeDialog drops the managed
						// dialog, so the next showDialog(3) builds a new one.
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				retVal = progressDialog;
				break;

			default: retVal = super.onCreateDialog(id); break;
		}

		return retVal;
	}

	private void refreshPlaylistView() {
		if(recyclerView == null) return;

        // The adapter is created once and then only given the new playlist, so the RecyclerView
        // keeps its state.
        if(recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio477206);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();

		// Scroll to the previous list position
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

		if(sp != null) {
			int listIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
		}

		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

				// Autoplay never interrupts this playlist while it is playing or paused. It only
				// starts when the service is stopped or paused on another list.
				if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					// Nothing is playing, or another playlist is paused, so start the track
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if(refreshPending) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					// Nothing is playing, or another playlist is paused, so start the first track
					playTrackAt(0);
				}
			} else {
				// refreshPending is kept here, and it is also kept when the list or the service is
				// missing. onServiceConnected or a later call can then still act on it.
				return;
			}

			refreshPending = false;
		}
	}

	/**
	* Show the track info dialog for the specified item.
	* @param audioItem AudioItem with info to display
	* @param trackInfo TrackInfo with metadata for the item
	*/
	private void showTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
		final AudioItem item = audioItem;
		final TrackInfo info = trackInfo;

		// Pending state is cleared before posting, so a cancel of dialog 3 in the meantime finds
		// no task to cancel.
		pendingTask = null;
		pendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String shoutcastMeta;

					// Build title, shoutcast metadata, and description strings
					String newline = System.getProperty("line.separator");

					if(info == null || info == TrackInfo.empty() || !info.isStream()) {
						trackInfoTitle = item.title;
						shoutcastMeta = "";
					} else {
						// Worked example: item title "Radio" and stream title "Song" give "Radio",
						// two line breaks, then "Song".
						trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + newline + newline + info.getSongTitle()) : item.title;
						// A nonzero status counts as online.
						shoutcastMeta = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						shoutcastMeta += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
						shoutcastMeta += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
						shoutcastMeta += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
						shoutcastMeta += getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = shoutcastMeta;

					// Artist, album and year are always blanked on this path. Only the title,
					// stream metadata and description are shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					if(info == null && item.type.isLiveStream()) {
						lastBadUrl = item.uri;
					}
				}
			});
		}
	}

	/**
	* Returns whether the specified address differs from the last one checked.
	* @param url Address to check.
	* @return true if the address is set and is not the last one, false otherwise.
	*/
	private boolean hasNewHtml(String url) {
		// A null address never counts as new.
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	* Called when an options menu item is selected.
	* @param item MenuItem that was selected.
	* @return true if handled, false otherwise.
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;

		switch(item.getItemId()) {
			case R.id.stop:
         		if(audioService != null) {
         			Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

         			startService(serviceIntent);
         		}

         		retVal = true;
         		break;

			case R.id.refresh: {
				// Save the list position
				savePlaylistState();

				// Expand the playlist
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				retVal = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retVal = true;
				break;

			// retVal stays false for both shuffle items, so they also reach the superclass below.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				// Without a playlist the repeat items are not handled here and go to the
				// superclass.
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retVal = true;
				}

				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}

				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retVal = true;
				}

				break;

			case R.id.share: {
				String text = "";

				// Text is chosen in order: the service's now-playing text plus the web address,
				// then the stopped playlist's current item, then the app name. Worked example:
				// title "Song" with a web address gives listening_to("Song"), a space, then the
				// address.
				if(audioService != null && audioService.isPrepared()) {
					// Share the now playing text and the track address if it has one
					String title = audioService.getNowPlayingText();

					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if(currentItem != null && currentItem.isRemote()) {
						if(text.length() > 0) {
							text += " ";
						}

						text += currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					// Playlist track is stopped (current track has been set but is not playing); share it
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if(text.length() == 0) {
					text = getString(R.string.listening_to, AudioColors.getLabel(this, defaultNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				retVal = true;
				break;
			}
		}

		// If we didn't process the menu item, then send it along to the super method to handle
		if(!retVal) {
			return super.onOptionsItemSelected(item) ? true : false;
		}

		return true;
	}

	/**
	* Called when an item in the context menu has been selected.
	* @param item MenuItem that was selected.
	* @return true if the event was handled by the method, false otherwise.
	*/
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu puts the list index in the item id. -1 means there is no index,
		// so the item is handed to the superclass.
		int index = item.getItemId(); // Index of the item selected (not really an ID)
		Intent sendIntent = null;

		if(index == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids 1 to 4 and 6 match onCreateItemContextMenu: ringtone, notification, alarm,
		// share and track info. Groups 11 to 19 act on playback and the download cache for the
		// same index.
		switch(item.getGroupId()) {
			case 1:
				// The write-settings grant is needed first, then storage. The group id also serves
				// as the permission request code that onRequestPermissionsResult reads.
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						requestStoragePermissionAndSet(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}

				// The click is consumed even when the option is disabled.
				return true;

			case 2:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						requestStoragePermissionAndSet(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}

				return true;

			case 3:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						requestStoragePermissionAndSet(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}

				return true;

			case 4:
				if(shareEnabled) {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);

						if(selectedItem != null) {
							String text = buildNowPlayingText(selectedItem);

							if(text.length() == 0) {
								text = getString(R.string.listening_to, AudioColors.getLabel(this, defaultNameResId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}

				return true;

			case 6: // Track info
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if(selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingItem = selectedItem;
						// Showing dialog 3 starts the fetch from onPrepareDialog.
						showDialog(3);
					}
				}

				return true;

			// Groups 14 and 15 break instead of returning, so the calls at the end of the method
			// run.
			case 15:
				playTrackAt(index);
				break;

			case 14:
				playTrackAt(index);
				break;

			case 16: // Pause
				// Pause and stop act only on the current item of the list the service is playing.
				// Any other index is ignored.
				if(audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					// Selected item is the current item of the active playlist, so pause it
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(serviceIntent);
				}

				return true;

			case 17: // Stop
				if(audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					// Selected item is the current item of the active playlist, so stop it
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(serviceIntent);
				}

				return true;

			case 18: // Clear
				if(audioService != null && playlist != null) {
					boolean cleared = false;

					// The current track is also rewound. For any other item, only the stored
					// progress is reset, and only when the cache service is bound.
					if(playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						// Set the position to 0 in case we are paused
						audioService.seekTo(0);

						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}

						// Set the flag to update the list below
						cleared = true;
					} else if(cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);

						// Set the flag to update the list below
						cleared = true;
					}

					// The list is redrawn so the cleared progress shows.
					if(cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;

			case 19:
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if(selectedItem != null) {
						// Remove the file associated with the item in the list
						if(cacheService != null) {
							cacheService.deleteCached(selectedItem.uri);
						} else {
							Intent clearIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							clearIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", selectedItem.uri);
							startService(clearIntent);
						}

						return true;
					}
				}

				return true;


			case 13:
				if(playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if(selectedItem != null) {
						// Cancel the queued item
						cacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}

				return true;

			case 12:
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Live streams and items that aren't downloadable are never queued.
						if(cacheService != null) {
							// Queue the download directly through the service
							cacheService.downloadFile(selectedItem.uri);
						} else {
							// We have to start the AudioCacheService to queue a download with it
							Intent cacheIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}

				return true;

			case 11:
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// The notification id is used as the PendingIntent request code.
						// PendingIntents whose intents differ only in extras would otherwise be
						// reused with stale extras.
						int notificationId = IdGenerator.next();

						// Play the selected item after it has been cached
						Playlist p = playlist;
						String title = selectedItem.title;

						Intent playIntent = new Intent("com.dev.app.wadi3.safi.audio.action.PLAY", null, Audio477206.this, AudioService.class);

						playIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);

						if(p != null) {
							playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_ID", p.id);
						}

						playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_MANAGER_PREFIX", Audio477206_PlaylistManager.getActionPrefix());

						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dev.app.wadi3.safi.extra.TITLE", title);
						}

						// This uses the same file name as savePlaylist and loadPlaylist, so the
						// service can reload the list on its own when the download finishes.
						Intent loadIntent = Audio477206_PlaylistManager.createLoadIntent(this, "Audio477206_playlist.json");

						// A second IdGenerator value keeps this PendingIntent distinct from the
						// play one.
						playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);

						// Without a PendingIntent the play request cannot be handed on, so the
						// failure toast below is shown instead.
						if(pendingIntent != null) {
							if(cacheService != null) {
								// Download the item directly through the service
								cacheService.download(selectedItem.uri, false, true, pendingIntent);
							} else {
								// We have to start the AudioCacheService to queue a download with it
								Intent cacheIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							// break reaches the calls at the end of the method.
							break;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}

				return true;

			default: return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	* Called to create the options menu
	* @param menu Menu we will add the items to.
	* @return true if successful, false otherwise.
	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share shows as an action icon when enabled and is removed otherwise.
		if(shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Or, we can just remove it altogether
			menu.removeItem(R.id.share);
		}

		// Add the refresh item
		if(needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start showing progress now if it was requested before the item was ready
			if(progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	* Called just before the options menu is shown.
	* @param menu Menu we will update.
	* @return true if successful, false otherwise.
	*/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem m = menu.findItem(R.id.shuffle_mode);

		if(m != null) {
			SubMenu sm = m.getSubMenu();

			if(sm != null) {
				// The checked items are set from the stored modes each time the menu opens.
				m = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if(m != null) {
					m.setChecked(true);
				}
			}
		}

		m = menu.findItem(R.id.repeat_mode);

		if(m != null) {
			SubMenu sm = m.getSubMenu();

			if(sm != null) {
				int repeatModeId = R.id.repeat_mode_off;

				switch(getRepeatMode()) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				m = sm.findItem(repeatModeId);

				if(m != null) {
					m.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	* Handles the result of a permission requested at runtime.
	*/
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 come from requestStoragePermissionAndSet. pendingTrackIndex holds
		// the list index there.
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the result, including a denial.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code for the write settings screen
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	* Sets the current track title
	* @param title Title to set.
	*/
	private void setTrackTitle(String title) {
		// statusText is kept even when no title view exists, so it survives recreation.
		statusText = title;

		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if(titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	* Show a confirmation dialog that calls the specified listeners upon
	* clicking the OK and Cancel buttons.
	* @param message The message to show in the dialog.
	* @param okListener The DialogInterface.OnClickListener to call if OK is clicked.
	* @param cancelListener The DialogInterface.OnCancelListener to call if Cancel is clicked.
	*/
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {	
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/*
	* Saves the playlist.
	*/
	private void savePlaylist() {
		// Write the playlist to the file in the background
		Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.action.SAVE", null, this, Audio477206_PlaylistManager.class);

		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477206_playlist.json");
		Audio477206_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	* Returns the shared preferences for the activity.
	*/
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dev.app.wadi3.safi.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	* Returns the current shuffle mode.
	* @return The current shuffle mode.
	*/
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sp = getPrefs();
		// The stored string must be a ShuffleMode name, or valueOf throws. It is null only when no
		// preferences object exists, and then the playlist's or service's mode is used.
		Playlist.ShuffleMode playlistMode = sp != null ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if(playlistMode == null) {
			playlistMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}

		return playlistMode;
	}

	/**
	* Returns the current repeat mode.
	* @return The current repeat mode.
	*/
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sp = getPrefs();
		// The same rule applies as for the shuffle mode, with OFF as the default.
		Playlist.RepeatMode repeatMode = sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

		if(repeatMode == null) {
			repeatMode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}

		return repeatMode;
	}

	/**
	* Returns whether we can write settings to the OS.  On Android 6.0 and up
	* the user has to grant access to change settings separately.
	* @return true if settings can be written, false otherwise;
	*/
	private boolean canWriteSettings() {
		// Below API 23 (M) writing settings needs no separate grant.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
			Settings.System.canWrite(this) : true;
	}

	/**
	* Returns whether or not the phone has the necessary telephony services to set
	* a ringtone (e.g., false on WiFi-only devices, otherwise, true).
	* @return true if the device supports telephony, false otherwise.
	*/
	private boolean hasPhoneService() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		// A missing telephony manager counts as having phone service.
		if(telManager == null) return true;

		int type = telManager.getPhoneType();

		return type != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	* Starts showing the progress indicator on the refresh menu item, or marks it
	* to be started once the menu item is available.
	*/
	private void startRefreshAnimation() {
		// If the menu item doesn't exist yet, progressWhenReady is set so onCreateOptionsMenu
		// starts the animation later.
		boolean setProgressWhenReady = true;

		if(refreshMenuItem != null) {
			setProgressWhenReady = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		progressWhenReady = setProgressWhenReady;
	}

	/**
	* Stops showing the progress indicator on the refresh menu item if present.
	*/
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	* Updates the play/pause buttons.
	* @param playing TRUE if playing, FALSE if stopped or paused.
	*/
	private void updatePlayPauseButtons(boolean playing) {
		// When true, play is hidden and pause is shown. Playing another playlist counts as not
		// playing here.
		boolean playButtonVisible = playing && isPlayingPlaylist();

		ImageButton playButton = button_play != null ? button_play : (button_play = (ImageButton) findViewById(R.id.play));

		if(playButton != null) {
			if(playButtonVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		playButton = button_pause != null ? button_pause : (button_pause = (ImageButton) findViewById(R.id.pause));

		if(playButton != null) {
			if(playButtonVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	* Determines whether or not the audio service is using the current playlist.
	* @return true if the audio service is using the current playlist, false otherwise.
	*/
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	* Plays the specified track in the current playlist.
	* @param index Index of the track to play.
	*/
	private void playTrackAt(int index) {
		// The current index is set before the lookup, so the list marks the track even if playback
		// can't start.
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		RecyclerView rv = recyclerView;
		PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
		// The item is resolved through the adapter. With no adapter or no item at that index,
		// nothing starts.
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if(selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);

			// Start playing
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio477206.this, audioService.getClass());

			serviceIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Reset the player UI
			titleView = null;

			// If the service isn't bound, it is bound with the play intent, and onServiceConnected
			// refreshes the UI.
			if(!serviceBound) {
				serviceStarting = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	* Returns the name of an event based on the activity type.
	* @return The name for an event.
	*/
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	* Returns the localized label for a type from RingtoneManager.
	* @param type Type for which to get the label.
	* @return The label for the specified type.
	*/
	private String getTypeLabel(int type) {
		int resId = 0;

		switch(type) {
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
				// Only the three RingtoneManager types are accepted. Every caller shown passes one
				// of them.
				throw(new IllegalArgumentException("Invalid type: " + type));
		}

		return getString(resId);
	}

	/**
	* Starts the playlist manager service to load the playlist from the specified file.
	* @param maxAge Maximum age of the file, in milliseconds.
	*/
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.action.LOAD", null, this, Audio477206_PlaylistManager.class);

		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477206_playlist.json");
		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	* Starts the playlist manager service to expand the playlist and save it.
	*/
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio477206_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.assetPath = "Audio477206/playlist_907809_532887_477206";
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Set the expanded playlist
		Audio477206_PlaylistManager.setCurrentPlaylist(expander.build());

		// Configure the PlaylistManager service
		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477206_track_files);
		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477206_track_titles);
		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477206_track_descriptions);
		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477206_track_types);
		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477206_playlist.json");
		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	/**
	* Sets the shuffle mode and optionally shows a toast message.
	* @param playlistMode Shuffle mode to set.
	* @param message Message to show in the toast (can be null or zero-length to skip showing a message).
	*/
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		// Set the playlist mode in the playlist
		if(playlist != null) {
			playlist.shuffleMode = playlistMode;

			if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the playlist mode in the audio service
		Playlist p = audioService != null ? audioService.getPlaylist() : null;

		if(p != null) {
			p.shuffleMode = playlistMode;

			// Check if the playlist objects are different before reshuffling
			if(playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.sharesOrderWith(playlist) : true)) {
				// Shuffle the tracks in the service since they are different playlists
				p.shuffle();
			}
		}

		// Refresh the indicators
		updateShuffleIndicator(playlistMode);

		// Save it to the preferences
		SharedPreferences sp = getPrefs();

		if(sp != null) {
			SharedPreferences.Editor ed = sp.edit();

			if(ed != null) {
				ed.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so a read right after sees the new mode.
				ed.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	* Sets the repeat mode and optionally shows a toast message.
	* @param repeatMode Repeat mode to set.
	* @param message Message to show in the toast (can be null or zero-length to skip showing a message).
	*/
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set the repeat mode in the audio service
		if(audioService != null) {
			// Both the service and the playlist are updated, so either can be read back.
			audioService.setRepeatMode(repeatMode);
		}

		// Set the repeat mode in the playlist
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Refresh the indicators
		updateRepeatIndicator(repeatMode);

		// Save it to the preferences
		SharedPreferences sp = getPrefs();

		if(sp != null) {
			SharedPreferences.Editor ed = sp.edit();

			if(ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	* Requests WRITE_SETTINGS permission for the application.
	*/
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The code and index are stored so onActivityResult can resume once the settings screen
		// returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					switch(button) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

							// The package URI opens this app's own write-settings page. Request
							// code 50 must match onActivityResult.
							intent.setData(Uri.parse("package:com.dev.app.wadi3.safi"));
							startActivityForResult(intent, 50);
							break;

						// Any button other than positive drops the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	* Requests write permission to external storage and then sets the ringtone.
	*/
	private void requestStoragePermissionAndSet(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user declined before, a rationale dialog comes first. The request then uses
			// the stored pendingRequestCode.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							switch(button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio477206.this,
										new String []{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(Audio477206.this,
					new String []{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Storage is already granted, so the sound is set at once and the pending request is
			// cleared.
			switch(requestCode) {
				case 1:
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	* Sets the ringtone from the file for the specified playlist item.
	* @param itemIndex Index of the item to set as a ringtone.
	* @param type Type of ringtone to set (alarm, notification, ringtone).
	*/
	private void setRingtoneFromItem(int itemIndex, int type) {
		String state = Environment.getExternalStorageState();

		// Setting a sound needs mounted external storage.
		if(!Environment.MEDIA_MOUNTED.equals(state)) {
			// External storage is not available, so we can't set a ringtone
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent;

		// Get and send the selected playlist item if possible
		if(playlist != null) {
			// An invalid index gives null and shows the error toast below.
			AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

			if(selectedItem != null)
			{
				if(selectedItem.type.isLiveStream()) {
					// Live stream, so don't attempt to set as ringtone
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// Only the ringtone type requires phone service. Notification and alarm sounds are
				// still allowed.
				if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					// Ringtones generally require a phone, so don't attempt to set one on WiFi-only devices
					 Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					 return;
				}

				// Send off the intent to actually set the ringtone
				intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	* Shows a message in a toast.
	* @param message Message to show in the toast.
	*/
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// One toast is reused, so quick taps replace its text instead of queuing several
			// toasts.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	* Refreshes the current track info with data from the audio service if it is running.
	*/
	private void refreshPlayerUi() {
		// Find the seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if(seekBar != null) {
			if(audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no title view yet, no status text,
					// or the status is no_track. An error or status line shown earlier is kept.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();

					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if(duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is set on every refresh. Only user drags seek, and only on this
				// playlist, but the time label follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							String timeText = TimeFormatter.format(progress);
							setCurrentTime(timeText);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The service is missing or playing another list, so everything is reset to the
				// idle state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0); // Reset
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView rv = recyclerView;
				RecyclerView.Adapter adapter = rv.getAdapter();

				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	* Runs the cache sync again with the current playlist and services; a sync still running is
	* cancelled first.
	*/
	private void syncCache() {
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	* Turns off blinking for the current time field, if it was previously blinking.
	*/
	private void stopBlink() {
		// Blinking may have left the field INVISIBLE, so it is made visible again when the handler
		// stops.
		if(blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	* Applies colors from the theme to controls.
	* @param color New accent color, or -1 to use the toolbar theme's color.
	*/
	private void applyThemeColors(int color) {
		// With -1 and no toolbar theme, the previous accentColor is kept.
		if(color == -1) {
			// No color was specified, so use the theme color if there is one
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if(themeId != 0) {
				// There is a theme, so check for a color
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		// Grab the tint color
		tintColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if(toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
			tintColor = ThemeUtils.getSecondaryColor(toolbarContext, tintColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if(textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if(textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if(imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if(imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if(textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	* Sets the current time display.
	* @param time Time string to set for the current time.
	*/
	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	* Sets the total time display.
	* @param time Time string to set for the total time.
	*/
	private void setTotalTime(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	* Saves the current list position, player state and current track in the
	* activity's preferences.
	*/
	private void savePlaylistState() {
		if(layoutManager != null) {
			// Save the current list index in shared preferences
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

			if(sp != null) {
				SharedPreferences.Editor editor = sp.edit();

				if(editor != null) {
					editor.putInt("listIndex", index);

					if(playlist != null) {
						// The player state name and current index are stored with the list
						// position.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	* Updates the shuffle and repeat indicators from the saved modes.
	*/
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	* Updates the shuffle modes indicator to match the specified playlist mode.
	* @param playlistMode Playlist mode to use for updating the indicator.
	*/
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if(button != null) {
			switch(playlistMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// An active shuffle is drawn in the accent color and the inactive state in the
					// tint.
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	* Updates the repeat modes indicator to match the specified repeat mode.
	* @param repeatMode Repeat mode to use for updating the indicator.
	*/
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if(view != null) {
			switch(repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	protected void onToolbarSwatchReady(int swatchRgb, int accentRgb) {
		// -1 means no swatch, so the background stays. accentRgb of -1 makes applyThemeColors fall
		// back to the theme.
		if(swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(accentRgb);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio477206_activity_title);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	public String [] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reconciles stored cache states with the files on disk and with the service for every track.
	 * activity must be set before execute, since it is dereferenced without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio477206 activity;

		/**
		* Called on a background thread to bring the cache states in line with the playlist.
		*/
		protected final Object doInBackground(Object [] obj) {
			AudioItem currentItem;
			boolean refreshNeeded = false;
			Playlist p = activity.playlist;
			AudioService audioService = activity.audioService;

			if(p != null && activity.cacheService != null) {
				// Check the settings for the cache and download state
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if(audioService != null) {
					// Grab the current track before starting
					boolean playingPlaylist = p.matches(audioService.getPlaylist());
					// When another list is playing, isCurrent only matters together with
					// playingPlaylist, which is false.
					currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int size = p.size();

					for(int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem track = p.getItem(i);

						if(track == null) continue;

						String uri = track.uri;
						boolean isCurrent = track.isSameAs(currentItem);

						if(activity.cacheService.isKnown(uri)) {
							CacheItem item = activity.cacheService.getCacheItem(uri);

							// A local item whose file is missing, or whose cache is off, is
							// unmarked.
							if(item.downloaded) {
								// The item is marked as local, so check it
								boolean cached = cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists();

								if(!cached) {
									// No cached version, so don't list in cache
									activity.cacheService.setDownloaded(uri, false);
									refreshNeeded = true;
								}
							} else {
								// The item is marked as downloaded, so check the local copy
								CacheItem.Status state = item.status;

								// A downloaded item with its file present becomes local. Without
								// the file it goes back to NONE.
								if(state == CacheItem.Status.DOWNLOADED) {
									boolean cached = cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists();

									// Set the item's state
									if(cached) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}

									refreshNeeded = true;
								}
							}

							// Requeue queued items if downloading
							CacheItem.Status state = item.status;

							// Queued items are requeued only while downloading is enabled, and
							// only if they are downloadable and not live.
							if(autoDownload && state == CacheItem.Status.QUEUED) {
								if(track.isDownloadable() && !track.type.isLiveStream()) {
									// Requeue the queued item for download
									activity.cacheService.downloadFile(track.uri);
								}
							} else if((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playingPlaylist || !isCurrent)) {
								// Marked as playing or streaming, but not the current track, so reset state
								activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
								refreshNeeded = true;
							}
						}

						// The current track's state is copied from the service.
						if(playingPlaylist && isCurrent) {
							// Playing or paused
							if(audioService.isPlaying()) {
								// Playing
								activity.cacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
								refreshNeeded = true;
							} else if(audioService.isPaused()) {
								// Paused
								activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
								refreshNeeded = true;
							}
						}
					}
				} else {
					// Without the service only the file checks run, and no playback state is
					// touched.
					int count = p.size();

					for(int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem track = p.getItem(i);

						if(track == null) {
							continue;
						}

						String uri = track.uri;

						if(activity.cacheService.isKnown(uri)) {
							CacheItem item = activity.cacheService.getCacheItem(uri);

							if(item.downloaded) {
								// The item is marked as local, so check it
								boolean cached = cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists();

								if(!cached) {
									// No cached version, so don't list in cache
									activity.cacheService.setDownloaded(uri, false);
									refreshNeeded = true;
								}
							} else {
								// The item is marked as downloaded, so check the local copy
								CacheItem.Status state = item.status;

								if(state == CacheItem.Status.DOWNLOADED) {
									boolean cached = cacheEnabled && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists();

									// Set the item's state
									if(cached) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}

									refreshNeeded = true;
								}
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(refreshNeeded);
		}

		/**
		* Called on the UI thread when the task is cancelled.
		*/
		protected final void onCancelled() {
			
		}

		/**
		* Called on the UI thread when the async operation finishes.
		*/
		protected final void onPostExecute(Object result) {
			Boolean refreshNeeded = (Boolean) result;

			// The list is redrawn once, and only when something changed and the task wasn't
			// cancelled.
			if(!isCancelled() && refreshNeeded && activity.recyclerView != null) {
				RecyclerView rv = activity.recyclerView;
				RecyclerView.Adapter adapter = rv.getAdapter();

				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if("com.dev.app.wadi3.safi.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist loaded, so we might need to refresh the player state
				boolean reloadPlaylistInService = false;

				// This is decided before this.playlist is replaced, because the isSame test has to
				// compare against the list the service may already hold.
				if(audioService != null) {
					Playlist p = audioService.getPlaylist();

					reloadPlaylistInService = p == null || p.matches(Audio477206.this.playlist);
				}

				// Keep the current playlist settings
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				Playlist playlist = Audio477206_PlaylistManager.getCurrentPlaylist();

				// Set the playlist and restore modes
				if(playlist != null) {
					Audio477206.this.playlist = playlist;

					Audio477206.this.playlist.repeatMode = playlistRepeatMode;
					Audio477206.this.playlist.shuffleMode = playlistMode;

					// The service's place is carried into the loaded list before the view is
					// refreshed.
					finishRestoringState(Audio477206.this.playlist);
					refreshPlaylistView();
					updateIndicators();
					savePlaylist();

					if(reloadPlaylistInService) {
						// reloadPlaylistInService can only be true when audioService was non-null,
						// so this dereference is covered by the test made before the swap.
						audioService.setPlaylist(Audio477206.this.playlist);
						audioService.retryCount = 0;
					}

					refreshPlayerUi();

					if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// Paused, so start blinking the current time
						if(blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list, a fresh one is expanded instead.
				expandPlaylist();
			} else if("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist expanded and saved, so we might need to refresh the player state
				boolean reloadPlaylistInService = false;

				if(audioService != null) {
					Playlist p = audioService.getPlaylist();

					reloadPlaylistInService = p == null || p.matches(Audio477206.this.playlist);
				}

				// Keep the current playlist settings
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				Playlist playlist = Audio477206_PlaylistManager.getCurrentPlaylist();

				// Set the playlist and restore modes
				if(playlist != null) {
					Audio477206.this.playlist = playlist;

					Audio477206.this.playlist.repeatMode = playlistRepeatMode;
					Audio477206.this.playlist.shuffleMode = playlistMode;

					finishRestoringState(Audio477206.this.playlist);
					refreshPlaylistView();
					updateIndicators();

					if(reloadPlaylistInService) {
						audioService.setPlaylist(Audio477206.this.playlist);
						audioService.retryCount = 0;
					}
				}

				// The animation stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if("com.dev.app.wadi3.safi.Audio477206.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatusString = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS");

				if(errorStatusString != null) {
					// The status must be a PlaylistStatus name, or valueOf throws.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);

					switch(errorStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another list's playback never changes these controls.
			if(!isPlayingPlaylist()) {
				return;
			}

			if("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dev.app.wadi3.safi.extra.STATE");
				intent.getIntExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name. Enum.valueOf throws on
				// null or on an unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch(playbackState) {
					case Preparing:
						// Preparing; set the track title from the service and stop the current time field blinking
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// Reset the title display
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if(blinkHandler != null) {
							blinkHandler.start();
						}
						break;

					default:
						break;
				}

				syncCache();
				// Allow the adapter to refresh the icons
				RecyclerView rv = recyclerView;
				RecyclerView.Adapter adapter = rv.getAdapter();

				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.dev.app.wadi3.safi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String currentTime = TimeFormatter.format(position);
					setCurrentTime(currentTime);
				}

			} else if("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dev.app.wadi3.safi.extra.NOW_PLAYING_TEXT"); // This can be null

				// A null or empty title means no track is playing.
				if(title == null || title.length() == 0) {
					// Empty string = no track playing
					title = getString(R.string.no_track);
				} else {
					// If the service is stopped and a status is shown, clear the title
					if(audioService != null) {
						AudioService.PlaybackState state = audioService.getState();

						// A stopped service with a status showing blanks the title.
						if(state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}

				setTrackTitle(title);
			} else if("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if("com.dev.app.wadi3.safi.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.dev.app.wadi3.safi.extra.ERROR_MESSAGE");

				if(errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			syncCache();
		}
	}

	public void onClick(View v) {
		if(v == null) return;

		int id = v.getId();

      if(id == R.id.play) {
	      	if(audioService != null) {
	      		// Start playing
	      		audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				// Play resumes at the playlist's current index, or at 0 when there is no playlist.
				serviceIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
      } else if(id == R.id.pause) {
	      	if(audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(serviceIntent);
			}
      } else if(id == R.id.stop) {
	      	if(audioService != null) {
	      		Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

	      		startService(serviceIntent);
			}
      } else if(id == R.id.prev) {
			// Prev and next go to the service only when it plays this list. Otherwise only the
			// local selection moves.
			if(isPlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(serviceIntent);
			} else if(playlist != null) {
				// Move the playlist selection
				playlist.previous();
				RecyclerView rv = recyclerView;
				RecyclerView.Adapter adapter = rv.getAdapter();

				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
      } else if(id == R.id.next) {
			if(isPlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(serviceIntent);
			} else if(playlist != null) {
				// Move the playlist selection
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView rv = recyclerView;
				RecyclerView.Adapter adapter = rv.getAdapter();

				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
      } else if(id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode playlistMode = getShuffleMode();

			if(playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
      } else if(id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			String toastMessage = null;

			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch(currentRepeatMode) {
				case OFF:
					currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastMessage = getString(R.string.repeating_current_song);
					break;

				case ONE_TRACK:
					currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastMessage = getString(R.string.repeating_all_songs);
					break;

				case ALL_TRACKS:
					currentRepeatMode = Playlist.RepeatMode.OFF;
					toastMessage = getString(R.string.repeat_is_off);
					break;

				default:
					return;
			}

			setRepeatMode(currentRepeatMode, toastMessage);
      }
	}

	/**
	* Called when an item in the list is clicked.
	* @param index Index of the item that was clicked.
	*/
	@Override
	public void onItemClick(int index) {
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if(index < 0) {
			return;
		}

		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	* Called by the list adapter to create the context menu options.
	* @param menu Menu to add context menu options to.
	* @param index Index of the item being clicked upon.
	*/
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The item id carries the list index, and the group id selects the action in
		// onContextItemSelected. The ringtone option needs phone service.
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem selectedItem = playlist.getItem(index);

			if(selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// Each playback and cache entry is offered where its handler acts: pause and stop on
			// the track the service plays from this list, the cache entries on downloadable tracks
			// by their cache state.
			boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(index);
			if(!current || !audioService.isPlaying()) {
				menu.add(current ? 15 : 14, index, 0, R.string.audio_context_menu_play);
			} else {
				menu.add(16, index, 0, R.string.audio_context_menu_pause);
			}
			if(current && !audioService.isStopped()) {
				menu.add(17, index, 0, R.string.audio_context_menu_stop);
			}
			if(audioService != null && (current || cacheService != null)) {
				menu.add(18, index, 0, R.string.audio_context_menu_mark_as_finished);
			}
			if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
				CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(selectedItem.uri) : CacheItem.empty();
				if(cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				} else if(cacheItem.downloaded) {
					menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
				} else {
					menu.add(11, index, 0, R.string.audio_context_menu_download);
					menu.add(12, index, 0, R.string.audio_context_menu_add_to_cache);
				}
			}
		}
	}

	/**
	* Hands a loaded playlist to the audio service, keeping the service's current track
	* when it was playing the same list.
	* @param loadedPlaylist Playlist that was loaded.
	*/
	private void finishRestoringState(Playlist loadedPlaylist) {
		if(audioService != null && loadedPlaylist != null) {
			Playlist current = audioService.getPlaylist();

			if(current != null) {
				Playlist.checkState();

				// If the service's list is neither our previous list nor the loaded one, the
				// method returns and the service keeps its own list.
				if(!current.sameAs(playlist)) {
					if(!current.matches(loadedPlaylist)) {
						return;
					}

					int index = current.getCurrentIndex();

					// The service's current item is found in the loaded list by item first, then
					// by uri. -1 means it wasn't found.
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if(currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);

							if(index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// Only a valid index is applied, so a missing track leaves the loaded list's
					// index alone.
					if(loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				loadedPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * This is the last address hasNewHtml compares against. It is restored from saved state.
	 */
	volatile String lastBadUrl;
	boolean showingTrackInfo;

	/**
	* Returns a string representing the specified track.
	* @param item AudioItem from which to compose the string.
	* @return A string with properly formatted text describing the track.
	*/
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if(item != null) {
			String itemText = item.title;
			
			if(itemText != null && itemText.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append "(album, artist, year)" text if we have any of the metadata fields
				if(hasAlbum || hasArtist || hasYear) {
					itemText += " (";

					if(hasAlbum) {
						itemText += album;

						if(hasArtist) {
							itemText += (", " + artist);
						}

						if(hasYear) {
							itemText += (", " + year);
						}
					} else {
						if(hasArtist) {
							itemText += artist;

							if(hasYear) {
								itemText += (", " + year);
							}
						} else {
							if(hasYear) {
								itemText += year;
							}
						}
					}

					itemText += ")";
				}
				
				// Append the track address if it has one
				if(item.isRemote()) {
					if(itemText.length() > 0) {
						itemText += " ";
					}

					itemText += item.uri;
				}

				nowPlayingText = itemText;
			} else {
				// With no title, the uri alone is used. With neither, empty text goes into
				// listening_to.
				if(item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}
}
