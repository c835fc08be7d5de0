/*
 * Runs the screen that lists one audio playlist and controls its playback, caching and track
 * sounds. onStart binds the playback service and the cache service and registers four local
 * broadcast receivers, and onStop releases them all, so service-backed actions work only between
 * those two calls. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved as a JSON file by a playlist manager service. That manager hands
 * results back through a static current-playlist slot plus broadcasts, after which the list is
 * merged with the service's position and rebound to the RecyclerView. Player controls are
 * refreshed from the service on connect, on state broadcasts and by a once-a-second updater.
 * Context-menu actions and background tasks cover track info, ringtone setting, sharing and cache
 * reconciliation.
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
 * Activity class that provides the UI for audio playback and for selecting and
 * managing the tracks of its playlist. 
 */
public class Audio477201 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/** Logging switch. */
	private static boolean loggingEnabled = true;
	/** Utility used by {@link #isParentReachable()} to check if parent activity
	 * is reachable. */ 
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	
	/** SharedPreferences name where the shuffle and repeat modes are stored. */
	private static final String PREF_FILENAME = "com.dev.app.wadi3.safi.AudioActivity"; 
	/** Root folder used when building the playlist. */
	private static final String PLAYLIST_ROOT_FOLDER = "Audio477201/playlist_907809_532887_477201";

	/** Context menu group ID used to identify "set track as ringtone" action. */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE_ID = 1;
	/** Context menu group ID used to identify "set track as notification sound" action. */
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_ID = 2;
	/** Context menu group ID used to identify "set track as alarm sound" action. */
	private static final int CONTEXT_MENU_SET_AS_ALARM_ID = 3; 
	/** Context menu group ID used to identify "share" action. */
	private static final int CONTEXT_MENU_SHARE_ID = 4;
	
	/** Context menu group ID used to identify "cache & play now" action. */
	private static final int CONTEXT_MENU_CACHE_AND_PLAY_ID = 11;
	/** Context menu group ID used to identify "queue for caching" action. */
	private static final int CONTEXT_MENU_QUEUE_FOR_CACHING_ID = 12;
	/** Context menu group ID used to identify "remove from cache" action. */
	private static final int CONTEXT_MENU_REMOVE_FROM_CACHE_ID = 13;
	/** Context menu group ID used to identify "play" action. */
	private static final int CONTEXT_MENU_PLAY_ID = 14;
	/** Context menu group ID used to identify "play now" action. */
	private static final int CONTEXT_MENU_PLAY_NOW_ID = 15;
	/** Context menu group ID used to identify "pause playback" action. */
	private static final int CONTEXT_MENU_PAUSE_ID = 16;
	/** Context menu group ID used to identify "stop playback" action. */
	private static final int CONTEXT_MENU_STOP_ID = 17;
	/** Context menu group ID used to identify "reset playback position" action. */
	private static final int CONTEXT_MENU_RESET_POSITION_ID = 18;
	/** Context menu group ID used to identify "delete cached file" action. */
	private static final int CONTEXT_MENU_DELETE_CACHED_FILE_ID = 19;
	
	/** Context menu group ID used to identify "show track info" action. */
	private static final int TRACK_INFO_ID = 6;
	/** Dialog ID used to identify track info dialog. */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/** Dialog ID used to identify the progress dialog shown while track info is retrieved. */
	private static final int ALERT_DIALOG_ID = 3;

	/** Age after which an expandable playlist file is refreshed. */
	private static final long METADATA_SYNC_INTERVAL_MILLISECS = 86400000L; // 24 hours

	/** Index of the text used when sharing with no track info. */
	int appLabelResId = -1;
	/** Request that can be pending because we had to acquire WRITE_SETTINGS and/or WRITE_EXTERNAL_STORAGE */
	private int pendingRequestCode = -1;
	/** Track of the request that can be pending because we had to acquire WRITE_SETTINGS and/or WRITE_EXTERNAL_STORAGE */
	private int pendingTrackIndex = -1;

	/** Menu item used to start/stop refresh animation. {@link #startRefreshAnimation()}, {@link #stopRefreshAnimation()} */
	private MenuItem refreshMenuItem; 
	/** If this is set to true then the refresh animation is started
	 * after menu has been created. 
	 */
	private boolean progressWhenReady;  
	/** True if the refresh menu item is shown. */
	private boolean refreshNeeded;
	/** True if track info dialog is currently showing. */
	boolean showingTrackInfo;
	/** Playlist represented by this activity. */
	private Playlist playlist; 
	/** Cache task holder, released when cache service disconnects. */
	private CacheItemHolder cacheTaskHolder;
	/** Type of player used for audio playback. */
	private PlayerType playerType = PlayerType.STREAM;

	/** Seek bar used to show playback progress and to change playback position. */
	private SeekBar seekBar;
	/** Text view used to show playback elapsed time. */
	private TextView currentTimeView;
	/** Text view used to show track duration. */
	private TextView totalTimeView;
	/** Text view used to show playback track title. */
	private TextView trackTitleView;
	/** Play button. */
	private ImageButton playButton;
	/** Pause button. */
	private ImageButton pauseButton;
	/** Toast reused for mode change messages. */
	private Toast toast = null;
	
	/** Color used when indicators are in active state. */
	private int activeColor = (0xe0000000 + android.graphics.Color.WHITE) & 0xffffffff;
	/** Color used when indicators are in inactive state. */
	private int inactiveColor = (0xe0000000 + android.graphics.Color.WHITE) & 0xffffffff;
	/** Toolbar color. */
	private int toolbarColor;
	/** Text shown as track title. */
	private String statusText;

	/** This is the audio service. */
	private AudioService audioService;	
	/** The AudioServiceReceiver receives audio service broadcasts. */
	private AudioServiceReceiver audioServiceReceiver;
	/** True when bound to audio service. */
	private boolean serviceBound = false;
	/** True when binding to audio service has been requested. */
	private boolean serviceBindPending = false;
	/** True when bound to audio cache service. */
	private boolean audioCacheBound;
	/** Audio cache service. */
	private AudioCacheService audioCacheService;

	/** The ringtone set service receiver. */
	private SetRingtoneReceiver ringtoneReceiver;
	/** Playlist manager service receiver. */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** Audio cache service receiver. */
	private AudioCacheServiceReceiver cacheReceiver;
	/** Local broadcast manager. */
	private LocalBroadcastManager localBroadcastManager;

	/** Set when track can be used as ringtone. */
	private boolean ringtoneEnabled = true;
	/** Set when track can be used as notification sound. */
	private boolean notificationEnabled = true;
	/** Set when track can be used as alarm sound. */
	private boolean alarmEnabled = true;
	/** Set when track can be shared. */
	private boolean shareEnabled = true;
	/** Set when share menu item is shown. */
	private boolean shareMenuEnabled = true;
	/** Set when blink timer updates current time visibility. */
	private boolean blinkVisible = false;
	
	/** Handler used to queue UI operations from worker threads to UI thread. */
	private final Handler uiHandler = new Handler(); 
	/** Cache sync task used to sync state between cache service and UI. */
	private CacheSyncTask cacheSyncTask;
	
	/** Track info dialog view. */
	private View trackInfoView;
	/** Scroll Y of track info dialog's scrollview. */
	int trackInfoScrollY;
	/** Track title in displayed track info. */
	String trackInfoTitle;
	/** Track album in displayed track info. */
	String trackInfoAlbum;
	/** Track album artist in displayed track info. */
	String trackInfoArtist;
	/** Track year in displayed track info. */
	String trackInfoYear;
	/** Shoutcast stream status, if any, in displayed track info. */
	String trackInfoShoutcast;
	/** Track description in displayed track info. */
	String trackInfoDescription;
	/** Set while track info is being retrieved. */
	AudioItem pendingTrackItem;
	/** Task retrieving track info. Only one can be executing simultaneously. */
	MetadataTask pendingLoader;
	/** Html string that caused last bad html result when retrieving metadata. */
	volatile String lastBadUrl;

	/** Playlist can be expanded (is generated from a remote source). */
	private boolean playlistExpandable;
	/** If set to true then play the first track immediately. */
	private boolean autoPlayPending;
	/** Screen rotation when last measured. */
	private int lastRotation = -1;
	/** Can be used from Intent extras to start playback for a chosen track immediately.
	 * If set to -1 ignored.
	 */
	private int autoPlayTrack = -1;
	/** True while the activity is being recreated due to a configuration change. */
	private boolean configRetained;

	/** Used to display the playlist. */
	protected RecyclerView recyclerView;	
	/** RecyclerView layout manager. */
	protected LinearLayoutManager layoutManager;

	/**
	 * Connection callback for the audio service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs after the bind made in onStart or playTrack succeeds and decides whose playlist the
		// service keeps. A service holding a non-empty list that matches ours makes the activity
		// adopt the service's instance, so both share one current index and order. An empty or
		// missing service list is replaced by ours, and a non-matching one is left as it is. Any
		// pending auto-play is then handled at most once.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Audio477201.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio477201.this.serviceBound = true;

			// The controls are synced against the service as found at connect time, before the
			// playlist exchange below can swap the activity's instance.
			refreshPlayerUi();
			
			// Keep the elapsed time blinking while playback of this playlist is paused
			if (Audio477201.this.audioService != null && Audio477201.this.isPlayingThisPlaylist()
					&& Audio477201.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				// Blinking the elapsed time marks a paused session; it only starts when the paused
				// session belongs to this playlist.
				startBlinking();
			}
			if (Audio477201.this.playlist != null && Audio477201.this.audioService != null) {

				// Get currently running service list
				Playlist p = Audio477201.this.audioService.getPlaylist(); 
				if (p != null && p.size() != 0) {
					// Service is already running this playlist, use its instance
					if (Audio477201.this.playlist.matches(p)) {
						// From here on the activity and the service point at the same Playlist
						// object, so index changes made by either side are seen by both. The retry
						// counter is zeroed and the service's auto-play flag turned off on this
						// instance.
						Audio477201.this.playlist = p;
						Audio477201.this.audioService.retryCount = 0;
						Audio477201.this.audioService.setAutoPlay(false);

						// The adapter must show the adopted instance too, otherwise its rows would
						// highlight the current track of the discarded local copy.
						PlaylistAdapter adapter = (PlaylistAdapter) Audio477201.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					// A service with no tracks takes this activity's list, with the same retry and
					// auto-play reset as the adopting branch.
					Audio477201.this.audioService.setPlaylist(Audio477201.this.playlist);
					Audio477201.this.audioService.retryCount = 0;
					Audio477201.this.audioService.setAutoPlay(false);
				}

				// autoPlayTrack comes from the AutoPlayTrack launch extra and is read only on a
				// fresh launch. Playback starts only when the service is stopped, or paused on
				// some other list, so a live session of this list is not restarted. For example,
				// with the service paused on this list and autoPlayTrack 3, nothing is played, yet
				// the value is still reset to -1.
				if (Audio477201.this.autoPlayTrack >= 0) {
					boolean isMyPlaylist = Audio477201.this.playlist.matches(Audio477201.this.audioService.getPlaylist());
					if (Audio477201.this.audioService.isStopped() || (Audio477201.this.audioService.isPaused() && !isMyPlaylist)) {
						playTrack(Audio477201.this.autoPlayTrack); 
					}

					Audio477201.this.autoPlayTrack = -1;
					Audio477201.this.autoPlayPending = false;
				}
				else if (Audio477201.this.autoPlayPending) {
					playTrack(0);						
					Audio477201.this.autoPlayPending = false;
				}
			}
			// Icon state comes from the stored preferences, not from the playlist just exchanged.
			refreshModeIcons();
		}

		// Only the flag drops here; audioService keeps its last reference until onDestroy clears
		// it.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio477201.this.serviceBound = false;
		}
	};

	/**
	 * Connection callback for the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is selected onto the shared cache file, then this screen's own
			// cache file is loaded and merged in before any flags are read. The sync that follows
			// reconciles every row's cache state with the files on disk.
			Audio477201.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio477201.this.audioCacheBound = true;

			Audio477201.this.audioCacheService.selectFile("audio_cache.dat");
			Audio477201.this.audioCacheService.loadAndMerge("Audio477201_cache.dat");
			Audio477201.this.syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the connection also drops the cache task holder, which belongs to that
			// connection.
			Audio477201.this.audioCacheBound = false;
			Audio477201.this.cacheTaskHolder = null;
		}
	};

	/** Blinks the elapsed time text view while playback is paused. */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run applies blinkVisible and then flips it, so successive runs alternate the
			// elapsed time between visible and invisible. Nothing happens while the time view has
			// not been looked up.
			if (Audio477201.this.currentTimeView != null) {
				if (Audio477201.this.blinkVisible) {
					Audio477201.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Audio477201.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio477201.this.blinkVisible = !Audio477201.this.blinkVisible;
			}
		}
	});

	/** Updates seek bar and elapsed time once a second while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// First posted by refreshPlayerUi. The updater reschedules itself 1000 ms later only
			// while the service reports playing, so after a pause or stop the loop ends after one
			// final update.
			if (Audio477201.this.audioService != null) {				
				if (Audio477201.this.seekBar != null) {
					int curr = Audio477201.this.audioService.getCurrentPosition();

					// A position of -1 means none is available; the bar receives -1, which the
					// seek bar clamps to its minimum, and the text shows 0:00.
					if (curr != -1) {
						Audio477201.this.seekBar.setProgress(curr);
						Audio477201.this.setCurrentTimeText(TimeFormatter.format(curr));
					}
					else {
						Audio477201.this.seekBar.setProgress(curr);
						Audio477201.this.setCurrentTimeText("0:00");
					}
					
					if (Audio477201.this.audioService.isPlaying()) {
						Audio477201.this.seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Formats track label for sharing.
	 * 
	 * @param track Track to format.
	 * @return "Listening to" text with the track label.
	 */
	private String trackLabel(AudioItem track) {
		// The label starts empty, so a null track still yields the listening_to text with an empty
		// argument.
		String trackLabel = "";

		if (track != null) {
			String title = track.title;

			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean doAlbum = (album != null && album.length() > 0);
				boolean doArtist = (artist != null && artist.length() > 0);
				boolean doYear = (year != null && year.length() > 0);

				// Present parts are appended in album, artist, year order, comma separated, inside
				// parentheses. Example: title "Song", artist "Band", no album and no year gives
				// "Song (Band)". With album "Live" as well, the result is "Song (Live, Band)".
				if (doAlbum || doArtist || doYear) {
					String label = title + " (";
					if (doAlbum) {
						label += album;
						if (doArtist) {
							label += ", " + artist;
						}
						if (doYear) {
							label += ", " + year;
						}
					}
					else if (doArtist) {
						label += artist;
						if (doYear) {
							label += ", " + year;
						}
					}
					else if (doYear) {
						label += year;
					}
					title = label + ")";
				}
				// Remote tracks get their uri after a space; title is non-empty on this path, so
				// the space is always added.
				if (track.isRemote()) {
					trackLabel = (title.length() > 0 ? title + " " : title) + track.uri;
				}
				else {
					trackLabel = title;
				}
			} else {
				// With no title the uri stands alone, and an empty uri leaves the label empty.
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
					trackLabel = track.uri;
			}
		}

		// Whatever label was built, possibly empty, is passed into the listening_to format string.
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Sets ringtone, notification audio or an alarm to the selected song.
	 * First checks if activity has sufficient permissions to access shared
	 * audio files, {@code WRITE_EXTERNAL_STORAGE}.
	 *
	 * @param requestCode Context menu group ID of the request.
	 * @param trackIndex Id of the track on playlist.
	 */
	private void setToneWithStorage(int requestCode, int trackIndex) {
		// The pending fields are set before the permission check because
		// onRequestPermissionsResult and onActivityResult only receive a request code.
		// pendingTrackIndex holds the track index.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		// Without storage permission the method returns early. The action resumes later in
		// onRequestPermissionsResult, which reads pendingTrackIndex, or it is dropped when the
		// user turns down the rationale dialog, which resets both pending fields to -1.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// showConfirmDialog hands both its OK and Cancel buttons to this listener,
						// so only BUTTON_POSITIVE asks for the permission and every other button
						// lands in default.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The context-menu id (1 to 3) doubles as the permission request
								// code, which lets onRequestPermissionsResult choose ringtone,
								// notification or alarm by switching on it.
								ActivityCompat.requestPermissions(Audio477201.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Audio477201.this.pendingRequestCode);
								break;
							}
							default: {
								// We didn't get permission to use storage
								Audio477201.this.pendingRequestCode = -1;
								Audio477201.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Audio477201.this.pendingRequestCode = -1;
						Audio477201.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		// Permission is already held, so the sound is set at once. Any other request code does
		// nothing here but still clears the pending fields.
		switch (requestCode) {
			case CONTEXT_MENU_SET_AS_RINGTONE_ID:
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_SET_AS_NOTIFICATION_ID:
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_SET_AS_ALARM_ID:
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file.
	 *
	 * @param maxAge Maximum age of the playlist file before it is considered too old.
	 */
	private void loadPlaylistFile(long maxAge) {
		// maxAge is passed straight to the manager; onCreate sends 0 while track info was active
		// and the 24-hour interval otherwise. The manager answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver handles both.
		Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477201.PlaylistManager.action.LOAD", null, this,
				Audio477201_PlaylistManager.class);
		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477201_playlist.json");
		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Sets track info fields for {@code track} and detailed {@code streamInfo}.
	 * 
	 * @param track Track for which to show info.
	 * @param streamInfo Stream status info, if any.  
	 */
	private void applyTrackInfo(AudioItem track, TrackInfo streamInfo) {
		String shoutcast;

		// Stream details are used only when real info exists; TrackInfo.empty() is recognised by
		// identity. A non-empty song title is placed under the track title after two line
		// separators, leaving one blank line. Example: track "Radio One" playing "Tune" gives
		// "Radio One", a blank line, then "Tune".
		if (streamInfo != null && streamInfo != TrackInfo.empty()) {
			String line = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				this.trackInfoTitle = track.title + line + line + streamInfo.getSongTitle();
			}
			else {
				this.trackInfoTitle = track.title;
			}
			// The stream block has five lines: online or offline (online for any non-zero status),
			// current and unique listeners, peak listeners, maximum listeners, and bitrate.
			shoutcast = new StringBuilder()
					.append(this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(line)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(line)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(line)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(line)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
					.toString();
		}
		else {
			this.trackInfoTitle = track.title;
			shoutcast = "";
		}

		// Artist, album and year are blanked on this path, so onPrepareDialog hides those three
		// sections for stream or fallback info.
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = track.description;
	}

	/**
	 * Shows dialog with track details.
	 * 
	 * @param track Track to show info for.
	 * @param streamInfo Stream status info, or {@link StreamInfo#none()} if not available.
	 */
	private void showTrackInfo(final AudioItem track, final TrackInfo streamInfo) {
		// Pending loader state is cleared before posting. That way a cancel of the progress dialog
		// arriving in between finds nothing to interrupt.
		this.pendingLoader = null;
		this.pendingTrackItem = null;

		if (this.uiHandler != null) {
			// Callers include AudioInfoTask listeners, so every dialog call is posted to uiHandler
			// and runs on the UI thread whatever thread called this method.
			this.uiHandler.post(new Runnable() {			
				@Override
				public void run() {
					// The progress dialog is removed, not merely dismissed, so the next track info
					// request builds a fresh one through onCreateDialog.
					Audio477201.this.removeDialog(ALERT_DIALOG_ID);
					applyTrackInfo(track, streamInfo);
					Audio477201.this.trackInfoScrollY = 0; // Set scroll to top
					Audio477201.this.showingTrackInfo = true;
					Audio477201.this.showDialog(TRACK_INFO_DIALOG_ID);
					Audio477201.this.isDifferentBadHtml(track.uri);
				}
			});
		}  
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (b != null) {
			// SHUFFLE only recolours the button and keeps the drawable already set. The other
			// modes reset the drawable and dim it with the inactive colour.
			switch (mode) {
			case SEQUENTIAL:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				b.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				b.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				b.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Change shuffle mode of this playlist and of the service playlist.
	 * 
	 * @param mode Shuffle mode.
	 * @param toastMessage Message shown after the change, if any.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		// The local list takes the new mode and, for SHUFFLE, a fresh order.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		// The service list gets the same mode. It is reshuffled only when sharesOrderWith does not
		// report the local list, so one shared order is not shuffled twice.
		Playlist svcPl = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (svcPl != null) { 
			svcPl.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !svcPl.sharesOrderWith(this.playlist) : true)) {
				svcPl.shuffle();
			}
		}
		updateShuffleIcon(mode);

		// The mode is stored by enum name under PLAYLIST_MODE, the key getShuffleMode reads back.
		// commit writes synchronously, so the next getShuffleMode call already sees it.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

		if (iv != null) {
			// ONE_TRACK is the only mode with its own drawable; OFF and ALL_TRACKS share the plain
			// repeat icon and differ only by colour.
			switch (mode) {
			case OFF:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Change repeat mode of this playlist and of the service.
	 * 
	 * @param mode Repeat mode.
	 * @param toastMessage Message shown after the change, if any.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
		// The service is told first so the change applies to the running session, then the local
		// list, icon and REPEAT_MODE preference follow.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);			
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	private void cycleShuffleMode() {
		// Two-state toggle: SEQUENTIAL goes to SHUFFLE and any other stored mode goes back to
		// SEQUENTIAL.
		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			return;
		}
		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	}

	private void cycleRepeatMode() {
		// The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
		// naming the new mode.
		switch (getRepeatMode()) {
		case OFF:
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
			break;
		case ONE_TRACK:
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
			break;
		case ALL_TRACKS:
			setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a confirm dialog.
	 * @param message Dialog message.
	 * @param okListener on-click listener for the buttons.
	 * @param cancelListener on-cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener is wired to both buttons, which is why callers switch on the button
		// id, while back or an outside tap reaches cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(
				message).
				setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).
				create().show();
	}

	/**
	 * Updates play and pause buttons, making sure only play or
	 * pause button is shown.
	 * @param isPlaying True if playback is running.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean updatePlayPause = false;

		// Pause is shown only when playing and the service is on this playlist; in every other
		// case play is shown. The result is that exactly one of the two buttons is visible.
		if (isPlaying && this.isPlayingThisPlaylist()) {
			updatePlayPause = true;
		}
		// Buttons are looked up on first use, so this works before or after onCreate has cached
		// them.
		if (null == this.playButton) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (updatePlayPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == this.pauseButton) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (updatePlayPause) {
				this.pauseButton.setVisibility(View.VISIBLE);					
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the cached copy of the given file exists.
	 */
	private boolean isFileCached(String path) {
		// False without a bound cache service or for a null or empty path. The check maps the
		// cache file name through the service's getFilePath before testing existence.
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(this.audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Check if the given uri differs from the one that last caused a bad html result.
	 * @param uri Stream address.
	 * @return True if metadata may be requested for it.
	 */
	private boolean isDifferentBadHtml(final String uri) {
		// A null uri gives false. When nothing has failed yet, lastBadUrl is null and every
		// non-null uri passes.
		return uri != null && !uri.equals(this.lastBadUrl);
	}

	/**
	 * Asks the user to grant WRITE_SETTINGS before setting the track as a sound.
	 *
	 * @param requestCode Context menu group ID of the request.
	 * @param trackIndex Id of the track on playlist.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
		// Pending fields are stored first because the system settings screen reports back only
		// with request code 50 in onActivityResult, which then reads them.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package uri targets this app's entry in the modify-system-settings
						// screen.
						intent.setData(Uri.parse("package:com.dev.app.wadi3.safi"));
						Audio477201.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Audio477201.this.pendingRequestCode = -1;
						Audio477201.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio477201.this.pendingRequestCode = -1;
				Audio477201.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Gives the loaded playlist the current position and state of the playlist
	 * running on the audio service, then sets it on the service.
	 */
	private void mergePlaylist(Playlist playlist) {
		// Carries the service's current position into a freshly loaded list before handing it
		// over. When the service holds a different instance that still matches, the current track
		// is found first by the service's index, if it still points at the service's current item.
		// Failing that, the item itself is searched, then its uri. Example: service index 4 no
		// longer holds its current item, indexOf finds it at 6, so the new list's current index
		// becomes 6.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.sameAs(this.playlist)) {
					// A service busy with an unrelated list is left alone: the early return also
					// skips setPlaylist below.
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Playback state is copied even when the index step was skipped because the
				// service already holds this very instance.
				playlist.state = this.audioService.getState();
			}
			// With no service list at all, the new list is set on the service without any state
			// copied.
			this.audioService.setPlaylist(playlist);
			this.audioService.retryCount = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, so rapid mode changes replace its text
			// instead of queueing several toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void applyThemeColors(int themeColor) {
		// -1 means no theme colour was supplied, so the toolbar theme's primary colour is used.
		// Without a toolbar theme, activeColor keeps its previous value.
		if (themeColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeResId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
				this.activeColor = themeColor;
			}
		}
		else {
			this.activeColor = themeColor;
		}
		this.inactiveColor = this.activeColor;

		// The inactive colour is the toolbar theme's secondary colour, passed activeColor as the
		// second argument. Without a toolbar theme it equals activeColor.
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeResId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.activeColor);
		}

		ImageView play = (ImageView)this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}
		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.activeColor);
		}
		ImageView prev = (ImageView)this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
		// switch them to the active colour per mode.
		ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}
	}

	/**
	 * Sets ringtone, notification audio or an alarm to the selected song.
	 *
	 * @param trackIndex Id of the track on playlist.
	 * @param type Type of sound (ringtone, notification or alarm).
	 */
	private void setTrackAs(final int trackIndex, final int type) {
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones. Each failing check ends with its own long toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;

				if (audioItem != null) {
					// getTypeLabel throws for any type other than the three RingtoneManager
					// values, and every caller here passes one of those.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The actual work runs in SetRingtoneService, given the item, the playlist
					// folder and the sound type. The receiver registered in onStart listens for
					// its RINGTONE_SET and ERROR actions.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					setRingtoneIntent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Set total time of the track in formatted layout.
	 * 
	 * @param formattedText the time in formatted form.
	 */
	private void setTotalTimeText(String formattedText) {
		if (this.totalTimeView == null) this.totalTimeView = (TextView)findViewById(R.id.time_total);
		if (this.totalTimeView != null) this.totalTimeView.setText(formattedText);
	}

	/**
	 * Start track on {@link #playlist} specified with {@code pos}.
	 * @param pos Playlist track number.
	 */
	private void playTrack(final int pos) {
		// The local index moves first, even when nothing is played afterwards. The track is read
		// from the adapter, so a missing adapter item or an unbound service ends the call after
		// that index change.
		if (this.playlist != null) this.playlist.setCurrentIndex(pos);

		PlaylistAdapter adp = (PlaylistAdapter) this.recyclerView.getAdapter();		
		AudioItem track = adp != null ? (AudioItem) adp.getItem(pos) : null; 

		if (track != null && this.audioService != null) {
			// Reconfigure service to our playlist
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;	
			this.audioService.setAutoPlay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", pos);
			startService(intent);
			// Dropping the cached title view makes refreshPlayerUi treat the title as not shown
			// yet, so it copies the service's now-playing text.
			this.trackTitleView = null;

			// When not bound yet, the same play intent is used to bind, and onServiceConnected
			// performs the UI refresh.
			if (!this.serviceBound) {
				this.serviceBindPending = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Set current time of the track in formatted layout.
	 * 
	 * @param formattedText the time in formatted form.
	 */
	private void setCurrentTimeText(String formattedText) {
		if (this.currentTimeView == null) this.currentTimeView = (TextView)findViewById(R.id.time_current);
		if (this.currentTimeView != null) this.currentTimeView.setText(formattedText);
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeLabel(final int type) {
		// Maps a RingtoneManager type to its label; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return this.getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return this.getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return this.getString(R.string.notification_sound);
		}
		throw new IllegalArgumentException("Invalid type: "+type);
	}

	/**
	 * Set title shown in the player controls.
	 *
	 * @param title Track title
	 */
	private void setTrackTitle(String title) {
		// statusText is stored separately from the view because onSaveInstanceState saves it and
		// several checks compare it with no_track.
		this.statusText = title;
		if (this.trackTitleView == null) this.trackTitleView = (TextView)findViewById(R.id.track_title);
		if (this.trackTitleView != null) this.trackTitleView.setText(title);
	}

	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.dev.app.wadi3.safi.Audio477201.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio477201_PlaylistManager.class);

		// The expander builds a playlist shell carrying the root asset folder, current modes and
		// this class name. It is handed to the manager through its static slot before the service
		// starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = PLAYLIST_ROOT_FOLDER;
		expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio477201_PlaylistManager.setCurrentPlaylist(expander.build());

		// The resource array ids travel as extras for the manager to read, and
		// SAVE_AFTER_EXPANDING asks it to write the JSON file as well. The result comes back as
		// PLAYLIST_EXPANDED or an ERROR broadcast.
		serviceIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477201_track_files);
		serviceIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477201_track_titles);
		serviceIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477201_track_descriptions);
		serviceIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477201_track_types);	
		serviceIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477201_playlist.json");
		serviceIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);
		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	/**
	 * Bind playlist to the list view, restore the list position and start
	 * automatic playback if requested.
	 */
	private void bindPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only receives the new list, so scroll state
		// and view holders survive a playlist swap.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio477201));
		} 
		else {
			PlaylistAdapter plAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (plAdapter != null) plAdapter.setPlaylist(this.playlist);
		}
		this.syncCache();

		// This is the activity's own preference file, separate from getPrefs; listIndex is written
		// there by savePlaylistState.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0); // Restore saved list position
			if (this.layoutManager != null) this.layoutManager.scrollToPosition(position);
		}
		
		// Auto-play follows the same rules as onServiceConnected. When the service is not bound
		// yet, both auto-play values are left for the connection callback to use.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isMyPlaylist = this.playlist.matches(this.audioService.getPlaylist()); 
				
				// Playback starts only if the service is stopped, or paused on another list; a
				// session of this list already in progress is kept.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isMyPlaylist)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				// With neither an auto-play track nor a pending auto-play request, the method ends
				// here.
				if (!this.autoPlayPending) {
					return;
				}
				boolean isMyPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isMyPlaylist)) {
					playTrack(0);						
				}
			}
			this.autoPlayPending = false;
		}
	}	

	private SharedPreferences getPrefs() {
		// Shared preference file named by PREF_FILENAME, holding the shuffle and repeat modes.
		return getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode rm;

		if (prefs != null) {
			// Missing keys default to OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw.
			rm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			rm = null;
		}

		// rm is null only when no preferences object was returned; the playlist's mode is tried,
		// then the service's, then OFF.
		if (rm == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode(); 
			}
			rm = Playlist.RepeatMode.OFF;
		}

		return rm;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;

		if (prefs != null) {
			// Same lookup as getRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as the default.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			mode = null;
		}

		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode(); 
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Save list position and playlist state to preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, and -1 (no row fully visible) is stored as 0.
			// That way bindPlaylistView always restores a valid position.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1) position = 0;
			
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();

				if (ed != null) {
					ed.putInt("listIndex", position);					

					// Save playlist state, if we have it
					if (this.playlist != null) {
						ed.putString("playerState", this.playlist.state.name());
						ed.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Returns true if the audio service is running the playlist of this activity.
	 * 
	 * @return True if playing this playlist now.
	 */
	private boolean isPlayingThisPlaylist() {
		// Only checks that the service's list matches this one, so the result stays true while
		// that list is paused or stopped.
		return this.audioService != null && this.playlist != null
				&& this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Runs the cache sync again with the current playlist and services; a sync still running is
	 * cancelled first.
	 */
	private void syncCache() {
		// Any sync still running is cancelled first. A fresh task is built each time because an
		// AsyncTask can execute only once.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}
		this.cacheSyncTask = new CacheSyncTask();
		this.cacheSyncTask.activity = this;
		this.cacheSyncTask.execute();
	}

	/**
	 * Returns true if the app may modify system settings.
	 */
	private boolean canWriteSettings() {
		// Modify-system-settings permission is checked only from API 23, where
		// Settings.System.canWrite exists; earlier versions count as allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns true unless the device is known to have no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts playlist refresh animation, or after the menu is ready.
	 */
	private void startRefreshAnimation() {
		// Before onCreateOptionsMenu the item is null, so progressWhenReady records the request
		// and onCreateOptionsMenu starts the animation once the item exists.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		}
		else this.progressWhenReady = true;
	}

	/**
	 * Resets seek bar and elapsed time.
	 */
	private void resetProgressDisplay() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Stops playlist refresh animation.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Refresh player UI.
	 */
	private void refreshPlayerUi() {
		// The seek bar is looked up on every call because onStop clears the cached reference.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

		if (this.seekBar != null) {
			// There are three outcomes. Bound on this list and prepared gives a full sync. Bound
			// on this list but unprepared sets progress to 0. Anything else disables the bar and
			// resets all controls.
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					// Max is the duration, in the same unit as getCurrentPosition, so progress
					// values map straight onto playback position.
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is only replaced when missing or showing no_track, so an error
					// message or broadcast text already shown stays.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int pos = this.audioService.getCurrentPosition();
					if (pos != -1) {
						this.seekBar.setProgress(pos);
						this.setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (this.audioService.isPlaying()) {
						// This starts the once-a-second progressUpdater loop.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each refresh. Only user drags reach the
				// service, and only while the service is on this list.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio477201.this.audioService != null) {
							if (Audio477201.this.isPlayingThisPlaylist()) {
								Audio477201.this.audioService.seekTo(progress);	
							}
							Audio477201.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(this.audioService.isPlaying());
				return;
			}
			// Reset path: no service, or service on another list.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);				
			updatePlayButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			// Every row is redrawn so none keeps showing as current.
			RecyclerView.Adapter adp = this.recyclerView.getAdapter(); 
			if (adp != null) adp.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the playlist manager to save the playlist.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477201.PlaylistManager.action.SAVE", null, this,
				Audio477201_PlaylistManager.class);
		intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477201_playlist.json");

		// The manager reads the list from its static slot, so the slot must be filled before the
		// SAVE intent is started.
		Audio477201_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);		
	}

	/**
	 * Start blinking.
	 */
	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Stop blinking.
	 */
	private void stopBlinking() {
		// Visibility is forced back on, so a stop in the middle of a blink never leaves the
		// elapsed time hidden. Nothing happens before the time view has been looked up.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes all icons representing playback modes on the activity.
	 */
	private void refreshModeIcons() {
		this.updateShuffleIcon(getShuffleMode());
		this.updateRepeatIcon(getRepeatMode());
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) return;

		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Add menu items for track info, ringtone, notification sound, alarm sound and share.
	 * 
	 * @param contextMenu Menu to which we add the items.
	 * @param position Position of the clicked track.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Each entry uses the row position as its item id and the action constant as its group id.
		// onContextItemSelected decodes both from those fields.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem track = this.playlist.getItem(position);

			if (track != null) {
				contextMenu.setHeaderTitle(track.title);
				contextMenu.add(TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
			}												
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasTelephony()) {
				contextMenu.add(CONTEXT_MENU_SET_AS_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(CONTEXT_MENU_SET_AS_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
			}
			// Each playback and cache entry is offered where its handler acts: pause and stop on
			// the track the service plays from this list, the cache entries on downloadable tracks
			// by their cache state.
			boolean current = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position);
			// current implies a bound service. Example: current and playing shows Pause; current
			// but paused or stopped shows Play with the play-now id; any other row shows Play.
			if (!current || !this.audioService.isPlaying()) {
				contextMenu.add(current ? CONTEXT_MENU_PLAY_NOW_ID : CONTEXT_MENU_PLAY_ID, position, 0, R.string.audio_context_menu_play);
			}
			else {
				contextMenu.add(CONTEXT_MENU_PAUSE_ID, position, 0, R.string.audio_context_menu_pause);
			}
			if (current && !this.audioService.isStopped()) {
				contextMenu.add(CONTEXT_MENU_STOP_ID, position, 0, R.string.audio_context_menu_stop);
			}
			// Reset-position is offered when the service is bound and either the row is current or
			// the cache service is bound.
			if (this.audioService != null && (current || this.audioCacheService != null)) {
				contextMenu.add(CONTEXT_MENU_RESET_POSITION_ID, position, 0, R.string.audio_context_menu_mark_as_finished);
			}
			if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
				CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(track.uri) : CacheItem.empty();
				// Queued or downloading rows offer cancel; downloaded rows offer removal; all
				// others offer both download-and-play and queue-for-cache.
				if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
					contextMenu.add(CONTEXT_MENU_REMOVE_FROM_CACHE_ID, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else if (cacheItem.downloaded) {
					contextMenu.add(CONTEXT_MENU_DELETE_CACHED_FILE_ID, position, 0, R.string.audio_context_menu_remove_from_cache);
				}
				else {
					contextMenu.add(CONTEXT_MENU_CACHE_AND_PLAY_ID, position, 0, R.string.audio_context_menu_download);
					contextMenu.add(CONTEXT_MENU_QUEUE_FOR_CACHING_ID, position, 0, R.string.audio_context_menu_add_to_cache);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio477201_activity_title);	
	}

	/**
	 * Returns audio activity type.
	 * @return "Audio".
	 */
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
		return activityHelper.isReachable(this, "material");			
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system's write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setToneWithStorage(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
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

	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;

			// Each view id maps to one playback action; unknown ids fall through to default and
			// are ignored.
			switch (view.getId()) {
			case R.id.play:
				if (this.audioService != null) {
					// Play always puts this activity's list on the service and starts from the
					// local current index, or index 0 with no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;	

					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case R.id.prev:
				// When the service is on another list, only the local current index moves back and
				// the rows are redrawn to show the new selection.
				if (this.isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();

					RecyclerView.Adapter ad = this.recyclerView.getAdapter();
					if (ad != null) ad.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				// Same as previous, moving forward with a MANUAL advance reason when the service
				// is not on this list.
				if (this.isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter ad = this.recyclerView.getAdapter();
					if (ad != null) ad.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				this.cycleShuffleMode();
				break;
			case R.id.indicator_repeat:
				this.cycleRepeatMode();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateItemContextMenu; -1 marks items not
		// added there, which go straight to the superclass.
		int track = item.getItemId();

		if (track == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;

		switch (item.getGroupId()) {
		case TRACK_INFO_ID:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(track);

				if (audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingTrackItem = audioItem;
					this.showDialog(ALERT_DIALOG_ID);
				}					
			}
			return true;
		case CONTEXT_MENU_SET_AS_RINGTONE_ID:
			// Setting a sound is a two-step chain: modify-system-settings first, then storage
			// permission. Both steps carry the menu id and track through the pending fields.
			if (this.ringtoneEnabled) {
				if (this.canWriteSettings()) {
					setToneWithStorage(CONTEXT_MENU_SET_AS_RINGTONE_ID, track);
				}
				else {
					this.requestWriteSettingsThenSet(CONTEXT_MENU_SET_AS_RINGTONE_ID, track);
				}
			}
			return true;
		case CONTEXT_MENU_SET_AS_NOTIFICATION_ID:
			if (this.notificationEnabled) {
				if (this.canWriteSettings()) {
					setToneWithStorage(CONTEXT_MENU_SET_AS_NOTIFICATION_ID, track);
				}
				else {
					this.requestWriteSettingsThenSet(CONTEXT_MENU_SET_AS_NOTIFICATION_ID, track);
				}
			}
			return true;
		case CONTEXT_MENU_SET_AS_ALARM_ID:
			if (this.alarmEnabled) {
				if (this.canWriteSettings()) {
					setToneWithStorage(CONTEXT_MENU_SET_AS_ALARM_ID, track);
				}
				else {
					this.requestWriteSettingsThenSet(CONTEXT_MENU_SET_AS_ALARM_ID, track);
				}
			}					
			return true;
		case CONTEXT_MENU_SHARE_ID:
			// An empty label falls back to listening_to with the text picked by appLabelResId.
			if (this.shareEnabled) {
				intent = null;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(track);
					if (audioItem != null) {
						String label = this.trackLabel(audioItem);
						String text = label.length() == 0
								? getString(R.string.listening_to, AudioColors.getLabel(this, this.appLabelResId)) : label;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		case CONTEXT_MENU_CACHE_AND_PLAY_ID:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(track);

				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh IdGenerator request code. PendingIntents
					// with the same code and an equal intent would otherwise resolve to one shared
					// entry.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String trackName = audioItem.title;

					// Intent that starts playback once the track has been cached
					Intent playIntent = new Intent("com.dev.app.wadi3.safi.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", track);
					playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_MANAGER_PREFIX", Audio477201_PlaylistManager.getActionPrefix());
					if (trackName != null && !trackName.isEmpty()) {
						playIntent.putExtra("com.dev.app.wadi3.safi.extra.TITLE", trackName);
					}
					Intent loadPlaylistIntent = Audio477201_PlaylistManager.createLoadIntent(this, "Audio477201_playlist.json");
					playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (autoPlayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// With a bound cache service the download is requested directly; otherwise a
					// DOWNLOAD intent with the same autoplay intent starts the service.
					if (this.audioCacheService != null) {
						this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);								
					}
					else {
						Intent downloadIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI",
								audioItem.uri);
						downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(downloadIntent);
					}
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			return true;
		case CONTEXT_MENU_QUEUE_FOR_CACHING_ID:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(track);

				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// Queue-only caching: same direct-or-intent choice as above, with AUTOPLAY
					// false and no play intent.
					if (this.audioCacheService != null) {
						this.audioCacheService.downloadFile(audioItem.uri);
						return true;
					}
					intent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
		case CONTEXT_MENU_REMOVE_FROM_CACHE_ID:
			if (this.playlist != null && this.audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(track);

				if (audioItem != null) {														
					this.audioCacheService.cancelDownload(audioItem.uri);
				}	
			}
			return true;
		case CONTEXT_MENU_PLAY_ID:
		case CONTEXT_MENU_PLAY_NOW_ID:
			this.playTrack(track);
			getEventName();
			this.getActivityTitleForAnalytics();
			return true;
		case CONTEXT_MENU_PAUSE_ID:
			// Pause and stop act only when the service is on this list and the clicked row is its
			// current track.
			if (this.audioService != null && this.playlist != null
					&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
				this.audioService.retryCount = 0;
				this.audioService.setAutoPlay(false);

				intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			return true;
		case CONTEXT_MENU_STOP_ID:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
				this.audioService.retryCount = 0;
				this.audioService.setAutoPlay(false);

				intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			return true;
		case CONTEXT_MENU_RESET_POSITION_ID:
			if (this.audioService != null && this.playlist != null) {
				boolean update = false;							
				
				// On the current track the service seeks to 0 and the cached progress is zeroed.
				// On any other row only the cached progress is cleared, which needs the cache
				// service.
				if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoPlay(false);
					this.audioService.seekTo(0);

					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(track), 0);
					}
					update = true;
				}
				else if (this.audioCacheService != null) {
					this.audioCacheService.setProgress(this.playlist.getUri(track), 0);
					update = true;
				}
				
				// Rows are redrawn only when a position was actually reset.
				if (update) {
					RecyclerView.Adapter adp = this.recyclerView.getAdapter();
					if (adp != null) adp.notifyDataSetChanged();
				}
			}
			return true;
		case CONTEXT_MENU_DELETE_CACHED_FILE_ID:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(track);

				if (audioItem != null) {
					// Deletion follows the same direct call or DELETE intent pattern as
					// downloading.
					if (this.audioCacheService != null) {
						this.audioCacheService.deleteCached(audioItem.uri);
						return true;
					}
					intent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio477201_activity_title);
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);

		// The controls layout is inflated into the stub; setInflatedId(-1) is View.NO_ID, so the
		// inflated root keeps its own id, music_controls, which onToolbarSwatchReady looks up.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton br = (ImageButton)this.findViewById(R.id.prev);
		if (br != null) {
			br.setOnClickListener(this);
		}
		br = (ImageButton)this.findViewById(R.id.next);
		if (br != null) {
			br.setOnClickListener(this);
		}
		br = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (br != null) {
			br.setOnClickListener(this);
		}
		br = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (br != null) {
			br.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
		// layout can skip re-measuring itself.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appLabelResId == -1) {
			this.appLabelResId = AudioColors.getDefaultNameResId(this);
		}

		// True if track info was showing or being retrieved before recreation
		boolean trackInfoActive;
		// The track-info state is restored so a dialog showing or loading before recreation can be
		// shown again. trackInfoActive also becomes true when an item was still being fetched.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoActive;
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");

			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				trackInfoActive = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); 
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");		

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoActive = false;
		}

		Intent startIntent = this.getIntent();
		// AutoPlayTrack is read only on a fresh launch, so recreation after rotation does not
		// start playback again.
		if (startIntent != null && savedInstanceState == null) {
			this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification",  false);
		}
		this.autoPlayPending = false;

		// With the manager idle, an expandable list is requested from the saved file (maxAge 0
		// while track info was active), and a fixed list is built here at once. With the manager
		// busy, its broadcasts deliver the list later.
		if (!Audio477201_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio477201_track_types, R.array.Audio477201_track_files);

			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				this.loadPlaylistFile(!this.showingTrackInfo && !trackInfoActive ? METADATA_SYNC_INTERVAL_MILLISECS : 0L);
			}
			else {
				// Predefined playlist is built from resources right away
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = PLAYLIST_ROOT_FOLDER;
				Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio477201_track_files,
						R.array.Audio477201_track_titles,
						R.array.Audio477201_track_descriptions,
						R.array.Audio477201_track_types);
				filledExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				filledExpander.shuffleMode = this.getShuffleMode();
				filledExpander.repeatMode = this.getRepeatMode();
				filledExpander.ownerClassName = this.getClass().getName();

				this.playlist = filledExpander.build();
				this.bindPlaylistView();				
			}
		}
		else {
			// A fresh launch recomputes the expandable flags; a restore keeps the values saved in
			// the bundle.
			if (savedInstanceState == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio477201_track_types, R.array.Audio477201_track_files);
			}

			if (Audio477201_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		// The current rotation is recorded in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive colours from the toolbar theme; onToolbarSwatchReady
		// can apply real values later.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// The info view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).
					setView(this.trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {								
							Audio477201.this.showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio477201.this.showingTrackInfo = false;
						}
					}).create();
		case ALERT_DIALOG_ID:
			ProgressDialog pleaseWait = new ProgressDialog(this);
			pleaseWait.setMessage(this.getString(R.string.getting_track_info));
			pleaseWait.setIndeterminate(true);
			pleaseWait.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling interrupts the loader and removes the managed dialog, so the next
					// request builds a new progress dialog.
					if (Audio477201.this.pendingLoader != null) {
						Audio477201.this.pendingLoader.cancel(true); // Interrupt the loader
						Audio477201.this.pendingLoader = null;
						Audio477201.this.pendingTrackItem = null;
						Audio477201.this.removeDialog(ALERT_DIALOG_ID);
					}
				}			
			});
			return pleaseWait;
		default:
			return super.onCreateDialog(id);	
		}
	}

	/**
	 * Create the options menu shown in the action bar.
	 * 
	 * @param menu Options menu.
	 * @return Superclass result.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon, or removed entirely.
		if (this.shareMenuEnabled) {
			MenuItem shareMi = menu.findItem(R.id.share);
			if (null != shareMi) {
				shareMi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (null != shareMi) {
					shareMi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists; a deferred startRefreshAnimation
		// request is replayed once the item is available.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				startRefreshAnimation();				
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Loader and service references are dropped here; the unbinding itself already happened in
		// onStop.
		if (this.pendingLoader != null) {
			this.pendingLoader.cancel(true);
			this.pendingLoader = null;
		}
		this.pendingTrackItem = null;
		
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Items not handled here, or whose branch leaves handled false, go to the superclass.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh: {
			// Save list position before loading a refreshed playlist
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share: { 
			// Sharing tries three sources in turn: the service's now-playing text (plus the uri
			// for remote items), then the label of this list's current item, then the listening_to
			// text with the label picked by appLabelResId.
			String trackStr = "";

			// Sharing prefers the service's now-playing text when a track is loaded, adding the
			// uri for remote items. Otherwise it uses the label of this playlist's current item,
			// and last a text picked by appLabelResId.
			if (this.audioService != null && this.audioService.isPrepared()) {
				String title = this.audioService.getNowPlayingText();
				
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					trackStr = this.getString(R.string.listening_to, title);
				}
				AudioItem playingItem = this.audioService.getCurrentItem();
				if (playingItem != null && playingItem.isRemote()) {
					if (trackStr.length() > 0) trackStr += " ";
					trackStr += playingItem.uri;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				trackStr = this.trackLabel(this.playlist.getCurrentItem());
			}
			String text = trackStr.length() == 0
					? this.getString(R.string.listening_to, AudioColors.getLabel(this, this.appLabelResId)) : trackStr;

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sharingIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}				
			handled = true;
			break;
		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onPause() {			
		super.onPause();

		// List position and player state are saved on every pause, so a restart restores the
		// scroll position.
		this.savePlaylistState();
		this.configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog call, unlike onCreateDialog, so it refills the reused dialog
		// with the latest track info fields.
		TextView titleView;
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			if (this.showingTrackInfo && this.trackInfoView != null) {
				titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
						titleView.setText(this.trackInfoTitle);
					}
					else {
						titleView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View headingView = null, lineView = null;
				TextView valueView = null;
				headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				lineView = this.trackInfoView.findViewById(R.id.artist_line);
				valueView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				// Each of the artist, album, year, stream and description sections follows one
				// rule: a null or empty value hides heading, divider and text together.
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (valueView != null) {
						valueView.setText(this.trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (valueView != null) valueView.setVisibility(View.GONE);
				}
				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (valueView != null) {
						valueView.setText(this.trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}	
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (valueView != null) valueView.setVisibility(View.GONE);
				}
				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (valueView != null) {
						valueView.setText(this.trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (valueView != null) valueView.setVisibility(View.GONE);
				}
				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (valueView != null) {
						valueView.setText(this.trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (valueView != null) valueView.setVisibility(View.GONE);
				}

				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (valueView != null) {
						valueView.setText(this.trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);	
						// The scroll is posted so it runs after the description has been laid out;
						// otherwise scrollTo could be clamped against old content height.
						final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {				
								@Override
								public void run() {
									sv.scrollTo(0, Audio477201.this.trackInfoScrollY);
								}
							});
						}							
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (valueView != null) valueView.setVisibility(View.GONE);					
				}
			}
			break;
		case ALERT_DIALOG_ID:
			// Three loaders are possible: live streams use AudioInfoTask unless their uri last
			// produced a bad page, assets use AssetInfoTask on a file descriptor, and anything
			// else uses FileInfoTask. The loader is kept in pendingLoader so a cancel can
			// interrupt it.
			if (this.pendingTrackItem != null) {					
				final AudioItem audioItem = this.pendingTrackItem; 

				if (audioItem.type.isLiveStream()) {
					// Avoid re-requesting a stream whose status page was bad last time
					if (this.isDifferentBadHtml(audioItem.uri)) {
						this.pendingTrackItem = audioItem;
						AudioInfoTask.ResultListener streamListener =
								new AudioInfoTask.ResultListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								Audio477201.this.showTrackInfo(audioItem, info);
							}

							@Override
							public void onError(String url, int code) {
								// The bad page's address is kept in lastBadUrl, so the same uri
								// later skips the request and shows without stream info.
								Audio477201.this.lastBadUrl = url;
								Audio477201.this.showTrackInfo(audioItem, TrackInfo.empty());
							}
						};

						AudioInfoTask infoTask = new AudioInfoTask(streamListener);
						this.pendingLoader = infoTask;
						infoTask.execute(new String[] {audioItem.uri});
						return;
					}
					// A uri that produced a bad page before is shown without stream details and
					// without a new request.
					this.showTrackInfo(audioItem, TrackInfo.empty());
					return;
				}
				this.pendingTrackItem = audioItem;
				MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
					@Override
					public void onTrackInfo(final TrackInfo metadata) {
						Audio477201.this.pendingLoader = null;
						Audio477201.this.pendingTrackItem = null;
						if (Audio477201.this.uiHandler != null) {
							Audio477201.this.uiHandler.post(new Runnable() {
								@Override
								public void run() {
									Audio477201.this.removeDialog(ALERT_DIALOG_ID);
									// Missing metadata falls back to the item's own title and to
									// empty album, artist and year. The stream section is blanked
									// because this path never has stream info.
									Audio477201.this.trackInfoTitle = metadata != null && metadata.title != null
											&& metadata.title.length() > 0 ? metadata.title : audioItem.title;
									Audio477201.this.trackInfoAlbum = metadata != null ? metadata.album : "";
									Audio477201.this.trackInfoArtist = metadata != null ? metadata.artist : "";
									Audio477201.this.trackInfoYear = metadata != null ? metadata.year : "";
									Audio477201.this.trackInfoShoutcast = "";
									Audio477201.this.trackInfoDescription = audioItem.description;
									Audio477201.this.trackInfoScrollY = 0;
									Audio477201.this.showingTrackInfo = true;
									Audio477201.this.showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
					}
				};

				// Assets are read through a file descriptor
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					this.pendingLoader = assetTask;

					try {
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or
						// null folder opens the uri alone.
						String assetName = audioItem.uri;  
						String folder = this.playlist != null ? this.playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;

						assetTask.execute(
								new AssetFileDescriptor[] {this.getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						this.pendingLoader = null;
						this.pendingTrackItem = null;
						if (this.uiHandler != null) {
							this.uiHandler.post(new Runnable() {
								@Override
								public void run() {
									Audio477201.this.removeDialog(ALERT_DIALOG_ID);
									Audio477201.this.applyTrackInfo(audioItem, null);
									Audio477201.this.trackInfoScrollY = 0;
									Audio477201.this.showingTrackInfo = true;
									Audio477201.this.showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
					}
					return;
				}
				FileInfoTask fileTask = new FileInfoTask(metadataListener);
				this.pendingLoader = fileTask; 

				fileTask.execute(new String[] {audioItem.uri});
				return;
			}
			// Nothing is pending, for instance after a restore without an item. The removal is
			// deferred until the current showDialog call has returned.
			if (this.uiHandler != null) {
				this.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Audio477201.this.removeDialog(ALERT_DIALOG_ID);
					}
				});
			}
			break;
		}
	}

	/**
	 * Prepares the options menu when it is opened. This method syncs
	 * shuffle and repeat settings.
	 *
	 * @param menu Activity menu.
	 * @return Returns superclass return value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio items are rechecked each time the menu opens, from the stored modes, so changes
		// made by the toolbar buttons show up.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu modeSub = shuffleItem.getSubMenu();

			if (modeSub != null) {
				int modeId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = modeSub.findItem(modeId);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu modeSub = repeatItem.getSubMenu();

			if (modeSub != null) {
				Playlist.RepeatMode m = this.getRepeatMode();

				// Any mode other than ONE_TRACK or ALL_TRACKS checks the OFF entry.
				int modeId = R.id.repeat_mode_off;
				switch (m)
				{
				case ONE_TRACK: modeId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: modeId = R.id.repeat_mode_all; break;
				default:
					break;
				}

				MenuItem modeItem = modeSub.findItem(modeId);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the storage permission result and sets the pending sound if permission was granted.
	 *
	 * @param requestCode Code with which the permission request was made.
	 * @param permissions Permissions requested.
	 * @param grantResults Values associated with the permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 are the context-menu ids used as request codes. A grant sets the sound for
		// pendingTrackIndex, and the pending fields are cleared after every result, including
		// codes passed to the superclass.
		switch(requestCode) {
		case CONTEXT_MENU_SET_AS_RINGTONE_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_MENU_SET_AS_NOTIFICATION_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_MENU_SET_AS_ALARM_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists react. An EXPANDED status makes the list expand again, a SAVED
		// status reloads the file if older than 24 hours, and any other status does nothing.
		if (this.playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus status = Audio477201_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) { 			
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFile(METADATA_SYNC_INTERVAL_MILLISECS);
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
		// configRetained marks a recreation for a configuration change; onPause resets it.
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// These keys mirror the reads in onCreate, and key names must stay identical on both
		// sides. The scroll position is taken from the live view while the dialog is showing.
		if (this.pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", this.lastBadUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);

		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read into playerType on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service so that we can control playback
		if (!this.serviceBound && !this.serviceBindPending) {
			this.serviceBindPending = true;
			Intent startIntent = new Intent("com.dev.app.wadi3.safi.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the player, for the cache entries and the sync.
		if (!this.audioCacheBound) {
			// The flag is set from bindService's return, true as soon as binding has started, so
			// onStop unbinds even if the connection never arrived.
			this.audioCacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, which pairs with onStop
		// unregistering and nulling it.
		if (null == this.audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.wadi3.safi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = this.new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.wadi3.safi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = this.new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.Audio477201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.wadi3.safi.Audio477201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");	
			filter.addAction("com.dev.app.wadi3.safi.Audio477201.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
		}

		if (this.cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED");
			filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = this.new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
		}

		this.refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list file is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable && !Audio477201_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistFile();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in flight, and both flags reset so the next onStart
		// binds again.
		if (this.serviceBound || this.serviceBindPending) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}
		if (this.audioCacheBound) {
			this.unbindService(this.cacheConnection);
			this.audioCacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		if (this.cacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		// Views are looked up again when the activity is started
		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	/**
	 * Called after checking toolbar swatch.
	 * @param toolbarColor Toolbar color.
	 * @param themeColor Theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
		// A toolbar colour of -1 leaves the controls' background as it is. The theme colour always
		// passes on, and -1 there means derive it from the toolbar theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);											
			}
		}
		this.applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override 
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone set service broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();

			if (!"com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dev.app.wadi3.safi.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();

			// The service check is made before the swap, against the list being replaced. && binds
			// tighter than ||, so it is false with no service or with a service list that does not
			// match, while a service with no list counts as free.
			if ("com.dev.app.wadi3.safi.Audio477201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Don't change the service playlist if it is serving another playlist
				boolean loadedForThisService = true;
				if (Audio477201.this.audioService == null
						|| Audio477201.this.audioService.getPlaylist() != null
						&& !Audio477201.this.audioService.getPlaylist().matches(Audio477201.this.playlist)) {
					loadedForThisService = false;
				}

				Playlist.RepeatMode repeatMode = Audio477201.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio477201.this.getShuffleMode();
				Playlist pl = Audio477201_PlaylistManager.getCurrentPlaylist();

				if (pl != null) {
					// The loaded list takes the stored modes, inherits the service's position
					// through mergePlaylist, and is then bound, its icons refreshed and written
					// back through the manager.
					Audio477201.this.playlist = pl;
					Audio477201.this.playlist.repeatMode = repeatMode;
					Audio477201.this.playlist.shuffleMode = shuffleMode;
					Audio477201.this.mergePlaylist(Audio477201.this.playlist);
					Audio477201.this.bindPlaylistView();
					Audio477201.this.refreshModeIcons();
					Audio477201.this.savePlaylistFile();

					if (loadedForThisService) {
						// loadedForThisService being true implies audioService is not null.
						Audio477201.this.audioService.setPlaylist(Audio477201.this.playlist);
						Audio477201.this.audioService.retryCount = 0;
					}
					Audio477201.this.refreshPlayerUi();
					if (Audio477201.this.audioService != null && Audio477201.this.isPlayingThisPlaylist()
							&& Audio477201.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio477201.this.startBlinking();
					}
				}
				return;
			}
			// No usable file was loaded, so the list is built again by expanding from resources.
			if ("com.dev.app.wadi3.safi.Audio477201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio477201.this.expandPlaylist();
				return;
			}
			if ("com.dev.app.wadi3.safi.Audio477201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED but without a save, since the expand request
				// already asked the manager to save. The animation stops even when no playlist
				// came back.
				boolean existingForService = true;
				if (Audio477201.this.audioService == null
						|| Audio477201.this.audioService.getPlaylist() != null
						&& !Audio477201.this.audioService.getPlaylist().matches(Audio477201.this.playlist)) {
					existingForService = false;
				}

				Playlist.RepeatMode repeatMode = Audio477201.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio477201.this.getShuffleMode();
				Playlist pl = Audio477201_PlaylistManager.getCurrentPlaylist();

				if (pl != null) {
					Audio477201.this.playlist = pl;
					Audio477201.this.playlist.repeatMode = repeatMode;
					Audio477201.this.playlist.shuffleMode = shuffleMode;
					Audio477201.this.mergePlaylist(Audio477201.this.playlist);
					Audio477201.this.bindPlaylistView();
					Audio477201.this.refreshModeIcons();
					if (existingForService) {
						Audio477201.this.audioService.setPlaylist(Audio477201.this.playlist);
						Audio477201.this.audioService.retryCount = 0;
					}
				}
				Audio477201.this.stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs no UI work. For ERROR, only an ERROR_EXPANDING status stops the
			// animation, and a status name that is not a PlaylistStatus constant makes valueOf
			// throw.
			if (!"com.dev.app.wadi3.safi.Audio477201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dev.app.wadi3.safi.Audio477201.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatusName = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS");

				if (errorStatusName != null) {
					switch (PlaylistStatus.valueOf(errorStatusName)) {
					case ERROR_EXPANDING:
						Audio477201.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receiver for audio cache service broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any download, deletion or load broadcast triggers a full resync of cache flags.
			Audio477201.this.syncCache();
		}
	}

	/**
	 * Receives the audio service broadcasts and keeps the player controls
	 * in sync with the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			String message;

			// Only broadcasts about this playlist are of interest
			if (!Audio477201.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dev.app.wadi3.safi.extra.STATE");
				intent.getIntExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name. After the state update the
				// cache flags are resynced and the rows redrawn.
				this.onAudioStateChanged(AudioService.PlaybackState.valueOf(stateName));
				Audio477201.this.syncCache();

				RecyclerView.Adapter ad = Audio477201.this.recyclerView.getAdapter();
				if (ad != null) ad.notifyDataSetChanged();
			}
			else if ("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is null between onStop and the next refresh, so position updates
				// arriving then are dropped.
				if (Audio477201.this.seekBar != null) {
					int position = intent.getIntExtra("com.dev.app.wadi3.safi.extra.SEEK_POSITION", 0);
					Audio477201.this.seekBar.setProgress(position);
					Audio477201.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {					
				message = intent.getStringExtra("com.dev.app.wadi3.safi.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. A stopped service blanks the title instead, unless
				// the title already reads no_track.
				if (message == null || message.length() == 0) {
					message = Audio477201.this.getString(R.string.no_track);
				}
				else if (Audio477201.this.audioService != null && Audio477201.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio477201.this.statusText != null && !Audio477201.this.statusText.equals(Audio477201.this.getString(R.string.no_track))) {
					message = "";																	
				}
				Audio477201.this.setTrackTitle(message);
			}
			else if (!"com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dev.app.wadi3.safi.broadcast.ERROR".equals(action)) {
				// Show error message on UI
				message = intent.getStringExtra("com.dev.app.wadi3.safi.extra.ERROR_MESSAGE");

				if (message != null) {
					Audio477201.this.setTrackTitle(message);
				}
			}
		}

		protected void onAudioStateChanged(AudioService.PlaybackState state) {
			switch (state) {
			// Preparing shows the new title and the pause button at once and resets progress to
			// 0:00 before the track starts.
			case Preparing:
				if (Audio477201.this.audioService != null) {
					Audio477201.this.setTrackTitle(Audio477201.this.audioService.getNowPlayingText());
				}
				Audio477201.this.updatePlayButtons(true);
				Audio477201.this.stopBlinking();

				if (Audio477201.this.seekBar != null) {
					Audio477201.this.seekBar.setProgress(0);
				}
				Audio477201.this.setCurrentTimeText("0:00");
				break;
			case Stopped:
				// Stopping resets progress and blanks the title, unless it already reads no_track.
				Audio477201.this.resetProgressDisplay();
				Audio477201.this.updatePlayButtons(false);
				Audio477201.this.stopBlinking();

				if (Audio477201.this.statusText != null && !Audio477201.this.statusText.equals(Audio477201.this.getString(R.string.no_track))) {
					Audio477201.this.setTrackTitle("");																	
				}
				break;
			case Playing:
				// Playing refreshes the whole player UI, which also restarts the progress updater.
				Audio477201.this.refreshPlayerUi();
				Audio477201.this.updatePlayButtons(true);
				Audio477201.this.stopBlinking();						
				break;
			case Paused:
				Audio477201.this.updatePlayButtons(false);
				Audio477201.this.startBlinking();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Syncs the cache state of the playlist tracks with the playback state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/** Activity this task is part of. */
		Audio477201 activity;
		
		@Override
		protected final Object doInBackground(Object[] parms) {
			// The activity's fields are read on the worker thread, and isCancelled is checked on
			// every iteration so a newer sync can stop this one mid-list.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
				
				// With the service bound, cache states follow playback; without it, only the
				// downloaded flags are reconciled.
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist()); 
					AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int cnt = playlist.size();
					
					// Audio service is running so cache states follow the playback state
					for (int i = 0; i < cnt && !isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String from = track.uri;
							boolean isCurrentItem = track.isSameAs(currentTrack); 

							if (activity.audioCacheService.isKnown(from)) {
								CacheItem item = activity.audioCacheService.getCacheItem(from);
								
								// The downloaded flag is kept in step with the disk. A set flag
								// with cache disabled or the file missing is cleared. A DOWNLOADED
								// status with the flag unset gets the flag back when the file
								// exists, otherwise the status drops to NONE.
								if (item.downloaded) {
									if (!(cacheEnabled && activity.isFileCached(item.fileName))) {
										activity.audioCacheService.setDownloaded(from, false);
										changed = true;
									}
								}
								else if (item.status == CacheItem.Status.DOWNLOADED) {
									if (cacheEnabled && activity.isFileCached(item.fileName)) {
										activity.audioCacheService.setDownloaded(from, true);
									}
									else {
										activity.audioCacheService.setStatus(from, CacheItem.Status.NONE);
									}
									changed = true;
								}

								// state was read before the changes above, so a row switched to
								// NONE in this pass can still be queued or stopped here.
								CacheItem.Status state = item.status;
								// With auto-download on, queued downloadable tracks start
								// downloading; other rows still shown as playing or streaming
								// become STOPPED.
								if (autoCacheEnabled && state == CacheItem.Status.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(track.uri);
									}
								}
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(from, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped current track keeps its status.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) { 
									if (audioService.isStreaming()) {
										activity.audioCacheService.setStatus(from, CacheItem.Status.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(from, CacheItem.Status.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused()) {
									activity.audioCacheService.setStatus(from, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Audio service is not running, only deletion flags are updated
					int cnt = playlist.size();
					
					// Same downloaded-flag rules as the bound branch, skipping rows that need no
					// change.
					for (int i = 0; i < cnt && !isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String from = track.uri;
							
							if (activity.audioCacheService.isKnown(from)) {
								CacheItem item = activity.audioCacheService.getCacheItem(from);
								
								if (item.downloaded) {
									if (cacheEnabled && activity.isFileCached(item.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(from, false);
								}
								else {
									if (item.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isFileCached(item.fileName)) {
										activity.audioCacheService.setDownloaded(from, true);
									}
									else {
										activity.audioCacheService.setStatus(from, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			
			// The changed flag is returned to onPostExecute on the UI thread.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}				
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result; 
	
			// Rows are redrawn only when a flag changed, the task was not cancelled and the list
			// view exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adp = activity.recyclerView.getAdapter();	
				if (adp != null) adp.notifyDataSetChanged();
			}
		}
	}
}
