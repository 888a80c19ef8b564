/*
 * Shows a playlist of audio tracks with play, pause and stop controls, and drives playback by
 * sending intents to a bound AudioService while a bound AudioCacheService downloads, cancels and
 * deletes cached files. The playlist is either built at once from resource arrays or loaded and
 * expanded asynchronously by Radio163931_PlaylistManager; its broadcasts, handled by
 * PlaylistManagerReceiver, swap in the new list, sync it into the audio service and redraw the
 * rows. AudioServiceReceiver updates the title, time text, seek bar and play/pause buttons from
 * local broadcasts, but only while the service is playing this activity's playlist. Services are
 * bound and receivers registered in onStart and released in onStop, and shuffle and repeat choices
 * persist in shared preferences so every new list picks them up.
 */
package com.mivorio.dev241078.app571636;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.util.concurrent.TimeUnit;

/**
 * Implements three callbacks: View clicks for the control buttons, row taps from PlaylistAdapter,
 * and the per-row context menu that PlaylistAdapter asks this activity to fill.
 */
public class Radio163931 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means the app-name resource is not resolved yet; onCreate fills it once, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int appTitleResId = -1;

	/**
	 * Last text given to setTitleText, even when the title view is missing; it is saved in the
	 * instance state and compared with the no_track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;
	private int swatchColor;
	/**
	 * autoPlayFirst asks refreshList or the service connection to play track 0; playlistExpandable
	 * marks a list that goes through the playlist manager, which decides saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean autoPlayFirst, playlistExpandable;

	private Playlist playlist;
	/**
	 * Row of a sound request that is waiting on a permission step; -1 means no request is pending.
	 */
	private int trackPosition = -1;
	/**
	 * Menu group of the pending sound request (1 ringtone, 2 notification, 3 alarm), or -1; it
	 * doubles as the runtime permission request code.
	 */
	private int ringtoneType = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retaining;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
	 * expandable playlist and survives recreation through the bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * bindPending is set as soon as bindService is called for the audio service and serviceBound
	 * once it connects; together they stop onStart from binding twice and tell onStop whether
	 * unbindService must be called.
	 */
	private boolean serviceBound = false, bindPending = false, ringtoneAllowed = false,
		notificationAllowed = false, alarmAllowed = false, shareContextEnabled = true, shareActionEnabled = true;
	private static boolean initialized = true;

	// Control button references.
	private TextView trackTitleView, timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheApi cacheApi;
	private CacheRefreshTask cacheRefreshTask;
	private boolean cacheBound;
	/**
	 * One Toast object is reused, so a new shuffle or repeat message replaces the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Start value for both colors until applyToolbarColor overwrites them with theme or swatch
	 * colors.
	 */
	private int iconColor = -536870913, highlightColor = -536870913;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	// These are for the refresh indicator.
	private MenuItem refreshItem;
	/**
	 * Set when the refresh animation is requested before the menu item exists; onCreateOptionsMenu
	 * then starts it, and it is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Flipped on each blink tick so the time text alternates between visible and invisible.
	 */
	private boolean blinkVisible;

	// These are for restoring track info dialogs.
	View trackInfoView;
	/**
	 * True while the track-info dialog is up; both of its dismiss paths clear it, and it is saved
	 * so the dialog can be shown again after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description area, saved with the dialog and restored after layout.
	 */
	int infoScrollY;
	/**
	 * Texts shown by dialog 2; an empty or null value hides that section and its heading.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * Item whose information is being fetched under progress dialog 3; it is parcelled into the
	 * bundle so the fetch restarts after recreation.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Last live-stream URL whose info query failed with code -3 or -1; isNewHtml returns false for
	 * it so the query is not repeated.
	 */
	volatile String lastBadHtml;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Row to play once the list and service are ready, taken from the launching intent's
	 * AutoPlayTrack extra; -1 means none, and it is used at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap plays that
	 * row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id picks the action in
	 * onContextItemSelected; an invalid index leaves the menu empty, and the info entry is added
	 * only when the row has an item.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio163931_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent activity class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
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
	 * Request 50 comes back from the system write-settings screen opened by
	 * requestWriteSettingsPermission; the result code is ignored and the grant is checked again,
	 * so a granted permission continues a pending sound request with the storage permission step,
	 * and a refusal clears it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (ringtoneType != -1 && trackPosition != -1) {
						applySoundWithPermission(ringtoneType, trackPosition);
					}
				} else {
					ringtoneType = -1;
					trackPosition = -1;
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
	 * Play, pause and stop send intents to the audio service and do nothing before it is bound;
	 * prev and next go to the service only while it plays this playlist and otherwise just move
	 * the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the play request asks for index 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// The local branch only moves the highlighted row; nothing is played until the
				// user presses play or taps a row.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Only SEQUENTIAL switches shuffle on, so any other order is treated as shuffle
				// and switches back to SEQUENTIAL.
				if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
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
	 * The item id carries the row position set in onCreateTrackMenu; -1 means the item did not
	 * come from the track menu and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent intent;
		int groupId = menuItem.getGroupId();
		// Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 downloads then plays, 12 downloads,
		// 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets and 19 deletes a cached file.
		// Every group handled here returns true, even when a guard skips the action.
		switch (groupId) {
			// Groups 1 to 3 share one path: with the system settings write permission the storage
			// step follows at once, otherwise the user is first asked to grant it on the settings
			// screen.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// The share text comes from buildNowPlayingText; an empty result falls back to
			// listening_to with the app name, so the chooser always gets some text.
			case 4:
				if (shareContextEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String message = buildNowPlayingText(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Stores the item and opens progress dialog 3; onPrepareDialog then starts the actual
			// fetch.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						pendingInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// Downloads a track and plays it when done: the cache service is handed a
			// PendingIntent that sends PLAY for this row and this playlist, plus a nested
			// PendingIntent that reloads the playlist JSON through the manager.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					// Only downloadable, non-live items are fetched; a live stream has no file to
					// cache.
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the play and load PendingIntents are kept apart by the system instead
						// of matching each other.
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev241078.app571636.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
						if (list != null) {
							playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_MANAGER_PREFIX", Radio163931_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev241078.app571636.extra.TITLE", title);
						}
						// The load intent points the manager at Radio163931_playlist.json, the
						// same file that loadPlaylist and savePlaylistToFile use.
						Intent loadIntent = Radio163931_PlaylistManager.createLoadIntent(this, "Radio163931_playlist.json");
						playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// Both paths give the cache service the same URI and autoplay
							// PendingIntent; the intent path starts the service when it is not
							// bound.
							if (cacheService != null) {
								// Cache service is bound.
								cacheService.downloadWithOptions(item.uri, false, true, autoplayIntent);
							} else {
								// Cache service is NOT bound. Create download intent.
								Intent cacheIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same eligibility as group 11, but the download runs without autoplay.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						if (cacheService != null) {
							// Cache service is bound.
							cacheService.downloadFile(item.uri);
						} else {
							// Cache service is NOT bound. Create download intent.
							Intent cacheIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling is only possible through the bound cache service; with no binding the
			// item stays as it is.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the row, exactly like a tap.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row the service is currently playing from this
			// playlist; any other row is left alone.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setPending(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setPending(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track, playback is reset before the cached position is reset.
					// For any other track, only the cached position is reset. Rows are redrawn only
					// if one of these happened.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setPending(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Uses the bound service directly when possible, otherwise sends a DELETE intent with
			// the item's URI.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}
	/**
	 * Steps run in order: inflate the controls, find the buttons, set up the list, restore saved
	 * state, then either build the playlist at once or ask the playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio163931_activity_title);

		// The controls come from a ViewStub; with NO_ID as inflated id, the inflated layout keeps
		// the id it declares itself.
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.radio_controls);
			controlsViewStub.setInflatedId(View.NO_ID);
			if (controlsViewStub.inflate() == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up after the stub is inflated, so buttons defined in the inflated
		// layout are found.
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
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, since the field starts at -1.
		if (appTitleResId == -1) {
			appTitleResId = AppInfo.getAppNameRes(this);
		}
		boolean gettingTrackInfo;
		// Keys here must match those written by onSaveInstanceState.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item means a track-info fetch was running when the state was saved.
			gettingTrackInfo = pendingInfoItem != null;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			// A spinner that was running at save time restarts once the menu is created.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);

		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay is requested through the launching intent; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Nothing is autoplayed by default; only an explicit AutoPlayTrack row is.
		autoPlayFirst = false;

		// Unless the manager is still loading, an expandable playlist is loaded from file, accepting data up to
		// one day old (86,400,000 ms). When a track-info dialog is being restored, 0 is passed
		// instead. A non-expandable list is built right away from the resource arrays.
		if (!Radio163931_PlaylistManager.isLoading(this)) {
			// Assigns and tests playlistExpandable in one expression, so the field always holds
			// the answer computed from the track types and files.
			if (playlistExpandable = Playlist.isExpandable(this, R.array.Radio163931_track_types, R.array.Radio163931_track_files)) {
				needRefreshAction = true;
				boolean force = showingTrackInfo || gettingTrackInfo;
				loadPlaylist(force ? 0 : TimeUnit.DAYS.toMillis(1));
			} else {
				// A non-expandable list is built on the spot with the saved shuffle and repeat
				// choices, so refreshList can show it without waiting for a broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetFolder = "Radio163931/radio_playlist_0";
				expander = expander.withResources(this, R.array.Radio163931_track_files, R.array.Radio163931_track_titles, R.array.Radio163931_track_descriptions, R.array.Radio163931_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playbackOrder = getPlaybackOrder();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// While the manager is already loading, a fresh start still works out expandability,
			// but a restore keeps the bundle's values; the list then arrives through the manager's
			// broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio163931_track_types, R.array.Radio163931_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio163931_PlaylistManager.isLoading(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the icon color from the toolbar theme.
		applyToolbarColor(-1);
	}
	/**
	 * Dialog 2 shows track information and dialog 3 is an indeterminate progress dialog shown
	 * while it loads; both dismiss paths of dialog 2 clear showingTrackInfo so it is not shown
	 * again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait stops the task and drops the pending item;
						// removeDialog makes the next showDialog(3) build a fresh dialog and run
						// onPrepareDialog again.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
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
	/**
	 * Share and refresh are kept or removed according to the flags; the refresh item is also
	 * stored so the spinner can expand it as an action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Starts a spinner that was requested before this item existed.
			if (refreshSpinning) {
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

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}
	/**
	 * Cancels any info fetch and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * handled starts true; cases that set it false also pass the item to the superclass through
	 * the final return.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
			// Always answers with a toast; no track is looked up here.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Saves the scroll row first so the list returns to it after the expanded playlist
			// arrives.
			case R.id.refresh:
			{
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
				break;
			// The shuffle items change the order silently and still report unhandled, so the
			// superclass also sees them.
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			// Without a playlist the repeat items do nothing here and fall through to the
			// superclass.
			case R.id.repeat_mode_off:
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
			// With an active service the text is listening_to plus the title, then the track URI
			// after a space; otherwise it comes from the local current item, and an empty result
			// falls back to the app name.
			case R.id.share:
				String subject = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getTrackTitle();
					// An empty title or one equal to no_track gives no listening_to part, so the
					// subject can be the bare URI.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasUri()) {
							if (subject.length() > 0) {
								subject += " ";
							}
							subject += currentItem.uri;
						}
					}
				} else {
					if (playlist != null) {
						int currentIndex = playlist.getCurrentIndex();
						if (currentIndex != -1) {
							// buildNowPlayingText already wraps its text in listening_to.
							subject = buildNowPlayingText(playlist.getCurrentItem());
						}
					}
				}
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retaining = false;
	}
	/**
	 * For dialog 2 each section follows the same rule: non-empty text shows its heading, divider
	 * line and text, empty or null hides all three. For dialog 3 this is where the info fetch
	 * starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Views are filled only while the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						textView.setText(infoTitle);
					} else {
						textView.setText(R.string.track_has_no_title);
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the view lays out the new
							// text; infoScrollY is 0 for a fresh dialog or the saved value after
							// recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// Live streams are queried for stream metadata by URL, unless the URL failed
				// before, in which case the dialog opens at once with empty info.
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						pendingInfoItem = item;
						TrackInfoTask.Listener taskReceiver = new TrackInfoTask.Listener() {
							@Override
							public void onAudioInfo(AudioInfo info) {
								// showTrackInfo clears the task state, closes the progress dialog
								// and opens dialog 2.
								showTrackInfo(item, info);
							}
							@Override
							public void onError(String url, int code) {
								// Codes -3 and -1 mark the URL as lastBadHtml, so it is not queried again.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						};
						LiveInfoTask task = new LiveInfoTask(taskReceiver);
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// The URL is null or is lastBadHtml, so no query is made.
						showTrackInfo(item, AudioInfo.empty());
					}
				} else {
					// Files and assets are read for their tags, with assets opened through the
					// AssetManager and other items by URI.
					pendingInfoItem = item;
					TrackInfoListener taskReceiver = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// The file's tags fill artist, album and year; a file that could not
							// be read (null) leaves them empty.
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
							infoTitle = item.title;
							infoArtist = trackInfo != null ? trackInfo.artist : "";
							infoAlbum = trackInfo != null ? trackInfo.album : "";
							infoYear = trackInfo != null ? trackInfo.year : "";
							infoShoutcast = "";
							infoDescription = item.description;
							infoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(taskReceiver);
						infoTask = task;
						try {
							String url = item.uri;
							// Asset paths are relative to the playlist folder: folder
							// "Radio163931/radio_playlist_0" and uri "a.mp3" give
							// "Radio163931/radio_playlist_0/a.mp3"; a null or empty folder leaves
							// the uri unchanged.
							String folder = playlist != null ? playlist.folder : "Radio163931/radio_playlist_0";
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which leads to the catch below.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
						} catch (IOException e) {
							// On failure the dialog still opens, with the item's own title and
							// description and no tag data.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, AudioInfo.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(taskReceiver);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item to fetch, so the progress dialog is removed; posting it runs the removal
				// after onPrepareDialog returns.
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
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * The request code is the sound type stored by applySoundWithPermission, so each code maps to
	 * its RingtoneManager type; an empty grant array counts as refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Ringtone.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The request codes match the menu groups. Code 3 (alarm) becomes the alarm
					// sound type.
					setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Notification.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Alarm.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Every path, refused or granted or unknown, clears the pending sound request.
		ringtoneType = -1;
		trackPosition = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an expandable list is refreshed according to the manager's saved status:
		// EXPANDED expands it again, SAVED reloads it from file with a one-day limit, and any
		// other status leaves it as it is.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio163931_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Second permission step for setting a sound: it stores the request, asks for external storage
	 * write access when it is missing, and otherwise sets the sound at once and clears the
	 * request.
	 */
	private void applySoundWithPermission(final int ringtoneType, int trackPosition) {
		this.ringtoneType = ringtoneType;
		this.trackPosition = trackPosition;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the platform advises a rationale, the user confirms first; cancelling or
			// refusing clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio163931.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio163931.this.ringtoneType);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio163931.this.ringtoneType = -1;
								Radio163931.this.trackPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio163931.this.ringtoneType = -1;
						Radio163931.this.trackPosition = -1;
					}
				});
			} else {
				// The sound type is the request code, which is how onRequestPermissionsResult
				// knows which sound to set.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Maps menu groups to RingtoneManager types; any other value sets nothing but still
			// clears the request below.
			switch (ringtoneType) {
				case 1:
					setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// Menu group 3 maps to the alarm sound type. setRingtone and getSoundName take
					// the RingtoneManager types, not the menu group numbers.
					setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.ringtoneType = -1;
			this.trackPosition = -1;
		}
	}
	/**
	 * Tints the play, pause and stop icons and colors the title and time texts with iconColor; a
	 * toolbar style of 0 means the theme attribute was not found and leaves the color as it was.
	 */
	private void applyToolbarColor(int toolbarPrimaryColor) {
		// -1 means the color is taken from the toolbar theme.
		if (toolbarPrimaryColor == -1) {
			int toolbarStyle = ThemeAttributes.resolveAttr(Radio163931.this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				iconColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarStyle));
			}
		} else {
			iconColor = toolbarPrimaryColor;
		}
		// highlightColor defaults to iconColor and is replaced by the toolbar theme's secondary
		// text color when that style resolves.
		highlightColor = iconColor;
		int toolbarStyle = ThemeAttributes.resolveAttr(Radio163931.this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			highlightColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarStyle), iconColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Before API 23 no runtime grant exists for system settings, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * False when the cache service is not bound or the name is empty; otherwise checks the file at
	 * the path the cache service gives.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}
	/**
	 * Asks the manager to expand the list from the resource arrays and save it to the JSON file
	 * afterwards; the spinner starts here and is stopped by the PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio163931_PlaylistManager.class);
		// The playlist handed to the manager carries the folder, expand mode, saved shuffle and
		// repeat choices and id, while the track data comes from the resource ids in the intent
		// extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetFolder = "Radio163931/radio_playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playbackOrder = getPlaybackOrder();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Radio163931_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID", R.array.Radio163931_track_files);
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio163931_track_titles);
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio163931_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio163931_track_types);
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163931_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * Order of precedence: saved preference, then the local playlist, then the service, then
	 * SEQUENTIAL; a saved name that is not an enum constant makes valueOf throw.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	/**
	 * Defaults to OFF when nothing is saved; an unknown saved name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	/**
	 * Shuffle and repeat live in this named file, separate from the per-activity preferences that
	 * hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app571636.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * A null URL counts as not new, so no live query is made for it.
	 */
	private boolean isNewHtml(String url) {
		return url != null ? !url.equals(lastBadHtml) : false;
	}
	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean isPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is missing or
	 * older than expireMillis, which makes the receiver expand the list instead.
	 */
	private void loadPlaylist(long expireMillis) {
		Intent intent = new Intent("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.action.LOAD", null, this, Radio163931_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163931_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
		startService(intent);
	}
	/**
	 * Moves the local cursor first, then plays only if the adapter has an item at that row and the
	 * service reference exists.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setPending(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the view reference makes the next updateNowPlaying look the title view
				// up again and write the new track title, since it writes the title only when this
				// reference is null.
				trackTitleView = null;
				// When not yet bound, the same intent also binds, and updateNowPlaying then runs
				// from onServiceConnected.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}
	/**
	 * Creates the adapter on the first call and swaps the playlist in afterwards, restores the
	 * scroll row, then handles autoplay once both list and service exist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio163931);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		// Autoplay needs the service; if it is not bound yet, onServiceConnected does the same
		// check later.
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			// Plays only when the service is stopped, or paused on another list, so it never
			// interrupts this list's track.
			if (audioService.isStopped() || (audioService.isPaused() && sameList == false)) {
				playTrack(autoPlayTrack);
			}
			// The requested row is used only once, whether or not it was played.
			autoPlayTrack = -1;
		} else if (autoPlayFirst)  {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && sameList == false)) {
				playTrack(0);
			}
		} else {
			return;
		}
		// Cleared only on the autoplay paths; the early return above leaves autoPlayFirst as it
		// was.
		autoPlayFirst = false;
	}
	/**
	 * First permission step for setting a sound: it stores the request and asks the user to grant
	 * system settings write access on the system screen.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int trackPosition) {
		this.ringtoneType = ringtoneType;
		this.trackPosition = trackPosition;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the settings page for this package; onActivityResult picks up
						// request 50 when the user returns.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app571636"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio163931.this.ringtoneType = -1;
						Radio163931.this.trackPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio163931.this.ringtoneType = -1;
				Radio163931.this.trackPosition = -1;
			}
		});
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Scroll Y is read from the live view only while the info dialog shows; otherwise it is not
	 * written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service only when no binding exists or is pending, always binds the cache
	 * service, registers the three receivers if they are not registered, then refreshes the
	 * controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Re-read on every start so a changed preference takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev241078.app571636.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start and matched by the unbindService call in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app571636.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls in case the service reference is already set; onServiceConnected
		// refreshes them again.
		updateNowPlaying();
	}

	/**
	 * Releases what onStart acquired, and also stops the progress loop and blinking, saves an
	 * expandable list unless the manager is already saving, and cancels the cache refresh task.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Stops the one-second position updates posted on the time view.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		stopBlinking();

		if (playlistExpandable && !Radio163931_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Unbinds even while a bind is still pending, so the connection never outlives the stopped
		// activity.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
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
		// Dropping these references makes the title and seek bar be looked up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * -1 for the accent means no swatch, leaving the controls' background as it is; the text color
	 * goes through applyToolbarColor, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentColor, int toolbarTextColor) {
		if (accentColor != -1) {
			swatchColor = accentColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * The manager reads the list from its static slot, so the slot must be set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.action.SAVE", null, this, Radio163931_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163931_playlist.json");
		Radio163931_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
	 * and current index; commit writes them synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Scrolls to the saved row, 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * A title with album "LP" and year "1999" but no artist gives "Song (LP, 1999)", and a URI is
	 * appended after a space, as in "Song (LP, 1999) a.mp3"; with no title the text is the URI
	 * alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null ? album.length() > 0 : false;
				boolean hasArtist = artist != null ? artist.length() > 0 : false;
				boolean hasYear = year != null ? year.length() > 0 : false;
				// The parentheses appear only when at least one of album, artist or year is
				// non-empty, joined by ", " in that order.
				if (hasAlbum || hasArtist || hasYear) {
					String metadata = title + " (";
					if (hasAlbum) {
						metadata += album;
						if (hasArtist) {
							metadata += ", " + artist;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasArtist) {
						metadata += artist;
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasYear) {
						metadata += year;
					}
					metadata += ")";
					title = metadata;
				}
				if (item.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// The text is wrapped in listening_to; empty text gives "", so callers apply their fallback.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}
	/**
	 * Applies the mode to the service, the local list and the preferences, so both the current and
	 * later lists get it; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Sets the order on both the local list and the service's list, which may be different
	 * objects, then saves it for later lists.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder order, String message) {
		if (playlist != null) {
			playlist.playbackOrder = order;
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.playbackOrder = order;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	private void setRingtone(int trackPosition, int ringtoneType) {
		// Requires mounted external storage. Live streams are rejected, and the ringtone type
		// is rejected on devices without phone radio.
		boolean ok = isExternalStorageMounted();
		if (ok) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackPosition)) {
					item = playlist.getItem(trackPosition);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService gets the item, the playlist folder for resolving asset
					// paths, and the RingtoneManager type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundName = getSoundName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily, so it works after onStop has cleared it.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	/**
	 * statusText is recorded even when the title view cannot be found.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}
	/**
	 * The task fields are cleared at once, while the dialog swap is posted to the handler so it
	 * runs on the activity's thread whatever thread the listener ran on.
	 */
	private void showTrackInfo(AudioItem item, AudioInfo info) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastText = "";
					// Stream info is used only when it is not the shared AudioInfo.empty() object,
					// compared by identity.
					if (info != null && info != AudioInfo.empty()) {
						String br = System.getProperty("line.separator");
						// Title "Station" and song "Tune" give "Station", two line separators,
						// then "Tune".
						if (info.getSongTitle().length() > 0) {
							infoTitle = item.title + br + br + info.getSongTitle();
						} else {
							infoTitle = item.title;
						}
						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum and bitrate.
						shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
								getString(R.string.metadata_max_listeners, info.maxListeners) + br +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						infoTitle = item.title;
					}
					infoShoutcast = shoutcastText;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void startRefreshAnimation() {
		// Without the refresh action yet, remember to start once the menu is created.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}
	/**
	 * Collapsing needs the menu item, but the pending flag is cleared either way so a later menu
	 * does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	/**
	 * Also forces the time text visible so a blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands a newly loaded list to the service, carrying over its current track and playback
	 * state, but leaves the service alone when it plays a different list.
	 */
	private void syncPlaylistWithAudioService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service already holds the local list object, no index needs moving.
				if (!current.equals(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist.
					int index = current.getCurrentIndex();
					// The service's old index is kept only if it still points at the item playing;
					// otherwise the item is searched in the new list by item, then by URI.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found, -1, is not valid, so the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// With no list in the service the new one is handed over as it is, without these
				// copies.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Does nothing unless the service plays this list; then writes the title only when the title
	 * view reference was cleared, writes the time, and starts the progress loop while playing.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				// Position -1 means unknown and shows "0:00".
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing first keeps at most one progress loop pending.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000l);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	/**
	 * Play and pause are always shown in opposite states, and pause is shown only while this list
	 * is the one playing.
	 */
	private void updatePlayButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist() ? true : false;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * False when either the service or the local list is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null ?
				playlist.isSameAs(audioService.getPlaylist()) :
				false;
	}
	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}
	private String getSoundName(int type) {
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
				// Only the ringtone, notification and alarm types are valid. Anything else throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * A null or empty message shows nothing.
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
	 * Applies the playlist manager's results: a loaded or expanded list replaces the current one,
	 * a missing file starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old list before it is replaced: false without a service,
				// or when the service plays a different list.
				boolean updateMediaSession = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateMediaSession = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist newList = Radio163931_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					// The loaded list gets the saved shuffle and repeat choices rather than the
					// ones stored with it.
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					// Sync, redraw and save run in this order so the service, the rows and the
					// JSON file all hold the new list.
					syncPlaylistWithAudioService(playlist);
					refreshList();
					savePlaylistToFile();

					if (updateMediaSession) {
						Radio163931.this.audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					// Restores the blinking time when the loaded list is paused in the service.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, except there is no save here, and the spinner stops even when no
				// list came back.
				boolean updateMediaSession = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateMediaSession = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist newList = Radio163931_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					syncPlaylistWithAudioService(playlist);
					refreshList();
					if (updateMediaSession) {
						Radio163931.this.audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect; an unknown status name makes valueOf throw.
				String statusName = intent.getStringExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Reflects service broadcasts in the controls, and ignores every broadcast while the service
	 * plays a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Paused shows the play button and blinks the time; Playing and Preparing show
					// pause and stop blinking; Stopped resets the seek bar and time.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so each row shows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The seek position sets the time text and, when the seek bar is known, its progress
			// too.
			if ("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				if (seekBar != null) {
					position = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
				return;
			}
			// An empty text shows no_track; a non-empty text is blanked while the service is
			// stopped and the title does not already read no_track.
			if ("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.NOW_PLAYING_TEXT");
				String stringText;

				if (nowPlaying == null || nowPlaying.length() == 0) {
					stringText = getString(R.string.no_track);
				} else {
					stringText = nowPlaying;
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							stringText = "";
						}
					}
				}
				setTitleText(stringText);
				return;
			}
			if ("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			// The error message replaces the title; a missing message leaves it as it is.
			if ("com.mivorio.dev241078.app571636.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE");
				if (error != null) {
					setTitleText(error);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Takes the service from the binder, refreshes the controls, decides whose list wins, and
	 * handles autoplay that refreshList could not do before binding.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();

			//  Restore the blinking.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist sp = audioService.getPlaylist();
				// If the service already has a non-empty list that matches ours, its instance is
				// adopted so both sides work on one object; a non-matching list is left alone.
				if (sp != null && sp.size() != 0) {
					if (playlist.isSameAs(sp)) {
						playlist = sp;
						audioService.playerType = 3;
						audioService.setPending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sp);
						}
					}
				} else {
					// An empty or missing service list is replaced by ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPending(false);
				}
				// Autoplay is also handled here because refreshList skips it while the service is
				// not yet bound. As there, it plays only when the service is stopped, or paused on a
				// different playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}
		// Only the flag is cleared; the service reference stays set until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * selectCache is called before mergeAndDelete, so the second call works on the cache just
	 * selected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio163931_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Ticks run the runnable set up in the initializer below.
	 */
	private BlinkTimer blinkTimer;

	private Runnable progressRunnable;

	{ // Other object initializers.

		// Each tick flips the time text between visible and invisible; nothing happens before the
		// time view is found.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Polls the service position every second while it plays, setting the seek bar when known
		// and the time text, and stops posting itself once playback stops; updateNowPlaying
		// restarts it.
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (audioService == null) {
					return;
				}
				if (seekBar != null) {
					int sp = audioService.getPosition();
					if (sp != -1) {
						seekBar.setProgress(sp);
						setTimeText(TimeFormatter.format(sp));
					} else {
						seekBar.setProgress(sp);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000l);
					}
				} else {
					int sp = audioService.getPosition();
					if (sp != -1) {
						setTimeText(TimeFormatter.format(sp));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000l);
					}
				}
			}
		};

	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with what the player is doing, then redraws the rows only if any record changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute; the task reads the playlist and both services through it.
		 */
		Radio163931 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null) {
				// Brings the cache states of the playlist's items in line with their files and the player.
				boolean keepCache = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// isCurrentItem is only used together with isCurrentList, so items match the
					// playing item only when this list is the one playing.
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Items unknown to the cache service are skipped in this part.
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A cached flag stays only while caching is enabled and the file
								// still exists; a DOWNLOADED record without the flag is flagged if
								// the file is kept, otherwise reset to NONE.
								if (cacheItem.cached) {
									if (!(keepCache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
											activity.cacheService.setItemFlag(url, true);
										} else {
											activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// With auto-download on, a queued downloadable, non-live item is
								// downloaded; a PLAYING or STREAMING record that is not the
								// current item becomes STOPPED.
								if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
									if (!(isCurrentList && isCurrentItem)) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item of the playing list is then marked STREAMING,
							// PLAYING or PAUSED, so its row shows what the player does even
							// without an earlier record.
							if (isCurrentList) {
								if (isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
										} else {
											activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without the audio service only the flag and file checks run.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (!(keepCache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
											activity.cacheService.setItemFlag(url, true);
										} else {
											activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected void onCancelled() {
		}
		/**
		 * The rows are redrawn only for a run that finished uncancelled and changed at least one
		 * record.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
