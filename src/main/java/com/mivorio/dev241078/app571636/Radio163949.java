/*
 * Shows a radio playlist built from string-array resources and plays its tracks through a bound
 * AudioService, keeping the play, pause and stop controls, the title line and the time text in
 * step with the service. Playlists marked as expandable are loaded from a saved file or expanded
 * by Radio163949_PlaylistManager, started as a service, and the results come back as local
 * broadcasts that PlaylistManagerReceiver uses to install the list, hand it to the audio service
 * and refresh the RecyclerView. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes all of that and saves the list. Each track's context menu leads to
 * setting it as a ringtone, notification or alarm sound (after the WRITE_SETTINGS and storage
 * permission steps), to sharing, to cache download or delete actions, or to an info dialog filled
 * in by a background lookup.
 */
package com.mivorio.dev241078.app571636;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Plays audio only files. This can be for a playlist or to play a streaming
 * media link. The activity requires the audio file(s) as a String array
 * resource.
 */
public class Radio163949 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener {
	//region Constants
	private static final int REQUEST_CONFIRM_SET_SOUND = 50;
	/**
	 * These three codes do several jobs at once: onCreateTrackMenu uses them as context menu group
	 * ids, requestPermissions uses them as request codes, and they are stored in pendingMediaType.
	 * onRequestPermissionsResult turns each one back into the matching RingtoneManager type, so
	 * every use of them has to agree on the same numbers.
	 */
	private static final int REQUEST_WRITE_RINGTONE = 1;
	private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_ALARM_SOUND = 3;

	// Player type passed to the audio service for this activity
	private static final int PLAYER_TYPE_RADIO = 3;

	/**
	 * When the cache service connects, it selects the shared "audio_cache.dat" cache and then
	 * merges and deletes this per-activity file, so any entries stored under this name are folded
	 * into the shared cache.
	 */
	private static final String CACHE_FILENAME = "Radio163949_cache.dat";
	/**
	 * Every load, expand and save request sends this name under FILENAME_KEY, so the manager
	 * service reads and writes one file for this activity.
	 */
	private static final String PLAYLIST_FILENAME = "Radio163949_playlist.json";
	private static final String FILENAME_KEY = "com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME";
	/**
	 * Asset folder given to each playlist expander. It is also the fallback prefix when
	 * onPrepareDialog opens an asset track for its info and the playlist has no folder of its own.
	 */
	private static final String PLAYLIST_FOLDER = "Radio163949/radio_playlist_4";

	/**
	 * Extras attached to intents sent to AudioService and AudioCacheService. The track index
	 * chooses what plays, and the player type marks the request as coming from this radio screen.
	 */
	private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev241078.app571636.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev241078.app571636.extra.PLAYER_TYPE";
	private static final String FROM_URI_EXTRA = "com.mivorio.dev241078.app571636.extra.FROM_URI";

	/**
	 * AudioServiceReceiver is registered for these service broadcasts, but it ignores all of them
	 * unless the service is playing this activity's playlist.
	 */
	private static final String STATE_CHANGED_ACTION = "com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED_ACTION = "com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED_ACTION = "com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED";
	private static final String ERROR_ACTION = "com.mivorio.dev241078.app571636.broadcast.ERROR";

	/**
	 * Results from SetRingtoneService after setItemAsSound asks it to set a sound.
	 * SetRingtoneReceiver listens for both of them.
	 */
	private static final String RINGTONE_SET_ACTION = "com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR_ACTION = "com.mivorio.dev241078.app571636.SetRingtoneService.ERROR";

	/**
	 * Replies from Radio163949_PlaylistManager. LOADED and EXPANDED install the manager's current
	 * playlist, NOT_LOADED falls back to expanding, and ERROR carrying status ERROR_EXPANDING
	 * stops the refresh spinner.
	 */
	private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev241078.app571636.Radio163949.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev241078.app571636.Radio163949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev241078.app571636.Radio163949.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev241078.app571636.Radio163949.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev241078.app571636.Radio163949.PlaylistManager.broadcast.ERROR";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. Both sides use these
	 * constants, so the saved and restored keys always match, whatever the string values are.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LATEST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String PROGRESS_BUTTONS_REFRESH_SPINNING_KEY = "StartProgressWhenActionReady";
	private static final String SHOW_REFRESH_BUTTON_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDING_KEY = "PlaylistIsExpandable";
	private static final String PLAYER_STATUS_TEXT_KEY = "StatusText";

	/**
	 * Ids for managed dialogs shown with showDialog. DIALOG_RESTORING_TRACK_INFO is an
	 * indeterminate spinner whose onPrepareDialog starts the lookup, and DIALOG_TRACK_INFO shows
	 * what the lookup produced.
	 */
	private static final int DIALOG_RESTORING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	private static final String MIVORIO_ACTIVITY_TYPE = "Radio";

	/**
	 * Actions sent to Radio163949_PlaylistManager. The playlist itself is handed over through the
	 * manager's static setCurrentPlaylist before EXPAND and SAVE, while LOAD sends only the file
	 * name and the maximum age.
	 */
	private static final String PLAYLIST_LOAD_ACTION = "com.mivorio.dev241078.app571636.Radio163949.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_EXPAND_ACTION = "com.mivorio.dev241078.app571636.Radio163949.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_SAVE_ACTION = "com.mivorio.dev241078.app571636.Radio163949.PlaylistManager.action.SAVE";
	//endregion

	//region Static Fields
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance because it is static. isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	//endregion

	//region Fields

	// Theme
	private int toolbarColor;
	/**
	 * -1 means the name resource has not been looked up yet. onCreate resolves it once, and the
	 * share paths use it to build the fallback text.
	 */
	int appNameResId = -1;

	/**
	 * Holds the last text passed to setTrackTitle, even when no title view exists, so that
	 * onSaveInstanceState can keep it and the Stopped handling can compare it with the no_track
	 * string.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so nearly every
	 * use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheServiceBound and audioCacheService are set when the cache connection comes up. Menu
	 * actions use the bound service directly when it is there and fall back to intents started on
	 * AudioCacheService when it is not.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated layout of the info dialog, created in onCreateDialog. onPrepareDialog fills its
	 * fields and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These fields are the content of the info dialog. showTrackInfo fills them,
	 * onSaveInstanceState stores them and onCreate restores them, so onPrepareDialog can rebuild
	 * the same dialog after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a lookup is pending for this item. It is saved in the bundle, and a restored
	 * non-null value makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live item's uri in isDifferentFromLastHtml. When the two are equal,
	 * onPrepareDialog skips the live lookup and shows empty info. The value survives recreation
	 * through the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track type and file resources describe a playlist that has to be expanded by
	 * the manager. This decides whether onCreate loads, whether onStop saves, and whether
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, setupPlaylistView or the service connection starts track 0 once both the playlist
	 * and the service are present, and then clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that a spinner was asked for before the options menu, and so the refresh item,
	 * existed. onCreateOptionsMenu replays the request.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists need
	 * it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is up. The dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog fills nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. It can be a different object from the service's playlist, and
	 * isSameAs is used to tell whether both describe the same list.
	 */
	private Playlist playlist;
	private AudioCacheApi audioCacheBinding;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	// Audio controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Describe the sound request that is in flight while a permission dialog or the system
	 * settings screen is open; -1 means none. Every outcome, whether granted, denied or cancelled,
	 * resets both to -1.
	 */
	private int pendingMediaType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * A single Toast that showToast reuses, so quick repeated toggles replace the text instead of
	 * queuing more toasts.
	 */
	private Toast toast = null;

	/**
	 * These starting values are replaced when onCreate calls applyThemeColor(-1) and again when
	 * the toolbar swatch arrives.
	 */
	private int accentColor = -536870913;
	private int toolbarTextColor = -536870913;

	/**
	 * serviceConnected is true between onServiceConnected and unbinding. serviceBinding is true
	 * once bindService has been called. Together they stop onStart from binding twice and tell
	 * onStop whether there is anything to unbind.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;

	/**
	 * Each flag controls both whether onCreateTrackMenu adds the entry and whether
	 * onContextItemSelected acts on it. The ringtone entry also requires a phone device.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled controls the per-track share entry, and showShareMenu controls the share item
	 * in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean showShareMenu = true;

	// Current time indicator
	private boolean titleBlinkVisible = false;

	// Need a handler to post progress updates on it
	private final Handler handler = new Handler();

	// Track last known display orientation
	private int displayRotation = -1;

	// If handling a notification or intent includes a track index then play
	// that track upon service start or playlist load finish
	private int autoPlayTrack = -1;
	//endregion

	//region Non-Public Methods

	/**
	 * Creates text to display the full information for an item as:
	 * Title (Artist, Album, Year) Uri, or "" if it has neither title nor uri
	 */
	@NonNull
	private String buildNowPlayingText(@Nullable AudioItem item) {
		// Example: title "Song", artist empty, album "LP", year "1999", uri "u" gives "Song (LP,
		// 1999) u". With no title the uri is used alone, and with neither title nor uri the text
		// stays empty.
		String itemText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				// Include other info if non-empty
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean validArtist = (artist != null) && (artist.length() > 0);
				boolean validAlbum = (album != null) && (album.length() > 0);
				boolean validYear = (year != null) && (year.length() > 0);
				// The brackets are added only when at least one of artist, album or year is
				// present, and a ", " goes only between parts that are present. Year alone gives
				// "Song (1999)".
				if (validArtist || validAlbum || validYear) {
					title += " (";
					if (validArtist) {
						title += artist;
						title += (validAlbum) ? ", " + album : "";
						title += (validYear) ? ", " + year : "";
					} else if (validAlbum) {
						title += album;
						title += (validYear) ? ", " + year : "";
					} else if (validYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasUri()) {
					itemText = (title.length() > 0) ? title + " " + item.uri : title + item.uri;
				} else {
					itemText = title;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					itemText = item.uri;
				}
			}
		}
		// A non-empty result is wrapped by the listening_to format string. An empty one stays ""
		// so the callers can fall back to the app name.
		return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
	}

	/**
	 * The pending fields are stored before anything else because the permission result comes back
	 * later in onRequestPermissionsResult, which reads pendingTrackIndex. mediaType doubles as the
	 * request code, which tells that callback which sound type was asked for.
	 */
	private void requestSoundPermissionAndSet(int mediaType, int itemIndex) {
		pendingMediaType = mediaType;
		pendingTrackIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the explanation dialog comes first. Only
			// its positive button goes on to request the permission. Negative or cancel clear the
			// pending request because no permission callback will follow.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user first, then request the permission
				// if the user agrees.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio163949.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingMediaType);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingMediaType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// User closed the dialog
								pendingMediaType = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						mediaType);
			}
		} else {
			// WRITE_EXTERNAL_STORAGE permission has been granted, proceed with item
			switch (mediaType) {
				case REQUEST_WRITE_RINGTONE:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_NOTIFICATION_SOUND:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_ALARM_SOUND:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The sound was set right away, so no callback will consume the pending request. It is
			// cleared here.
			pendingMediaType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to restore the saved playlist file if it is no older than the given age.
	 * The reply arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
	 * falls back to expandPlaylist. onCreate passes one day, or 0 when a track info dialog is
	 * being restored.
	 */
	private void loadPlaylist(long maxSavedAgeMilliseconds) {
		Intent loadIntent = new Intent(
				Radio163949.PLAYLIST_LOAD_ACTION,
				null,
				this,
				Radio163949_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * The pending lookup is dropped first, so a state save made from now on no longer records it.
	 * The dialog work is posted to the handler, which was created with the activity, so removing
	 * the spinner and showing the info dialog happen on that thread's queue.
	 */
	void showTrackInfo(final AudioItem item, final AudioInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_RESTORING_TRACK_INFO);
					String shoutcastInfo;
					// Real metadata: the title becomes item title, two line separators, then the
					// song title. For example "Jazz FM" and "Tune" give "Jazz FM", a blank line,
					// then "Tune". An empty song title leaves just the item title. The status and
					// listener lines are joined with separators.
					if ((info != null) && (info != AudioInfo.empty())) {
						String separator = System.getProperty("line.separator");
						String trackTitle = info.getSongTitle();
						trackInfoTitle = (trackTitle.length() > 0) ? (item.title + separator + separator + trackTitle) : item.title;
						String status =
								getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners,
								info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate,
								info.bitrate);
						shoutcastInfo = status + separator
								+ currentListeners + separator
								+ peakListeners + separator
								+ maxListeners + separator
								+ bitrate;
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					// This path has no artist, album or year, so they are blanked and
					// onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which reads the fields just set. They must
					// therefore be assigned before this call.
					Radio163949.this.showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Blanks the info dialog's fields and scroll position, so nothing from the track shown before
	 * is left when a new one is filled in.
	 */
	void clearTrackInfo() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * onPrepareDialog fills the info dialog's texts; an info view built before is scrolled here to
	 * the new track's position.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollView.scrollTo(0, trackInfoScrollY);
			}
		}
	}

	/**
	 * The lookup has answered: its task and item are dropped, as in showTrackInfo, so a saved state
	 * does not restart it.
	 */
	void dropTrackInfoLookup() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The order is written to the activity's list and to the service's list, which may be separate
	 * objects, and then stored under PLAYLIST_MODE. getPlaybackMode reads that key first, so the
	 * choice is carried into later loads and expansions. commit writes synchronously.
	 */
	private void setShuffleMode(@NonNull Playlist.PlaybackOrder order, @Nullable String feedback) {
		if (playlist != null) {
			playlist.playbackOrder = order;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = order;
		}
		SharedPreferences player = getPlayerPreferences();
		if (player != null) {
			SharedPreferences.Editor editor = player.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if ((feedback != null) && (feedback.length() > 0)) {
			showToast(feedback);
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service and the local list get the new mode, and
	 * REPEAT_MODE is stored for getRepeatMode and later playlist builds.
	 */
	private void setRepeatMode(@NonNull Playlist.RepeatMode value, @Nullable String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}
		SharedPreferences player = getPlayerPreferences();
		if (player != null) {
			SharedPreferences.Editor editor = player.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}

		if ((feedback != null) && (feedback.length() > 0)) {
			showToast(feedback);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. The cancel
	 * listener covers back presses and taps outside the dialog, which press no button.
	 */
	private void showPermissionDialog(@NonNull String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean streaming) {
		// Pause is shown only when the service reports playing and is playing this activity's
		// list. When another screen's playlist is playing, this screen keeps showing Play. The
		// buttons are looked up lazily in case they were not found earlier.
		final boolean isStreaming = streaming && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isStreaming ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isStreaming ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null uri gives false. Otherwise the result is true unless the uri equals lastBadHtml, so
	 * it is also true while lastBadHtml is still null.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		boolean different = false;
		if (html != null) {
			String lastHtml = lastBadHtml;
			different = !html.equals(lastHtml);
		}
		return different;
	}

	/**
	 * WRITE_SETTINGS cannot be granted through a runtime dialog. The user has to switch it on in
	 * the system screen opened here for this package. When that screen returns, onActivityResult
	 * checks canWriteSettings again and goes on to the storage permission step.
	 */
	private void requestWriteSettingsPermission(int mediaType, int itemIndex) {
		pendingMediaType = mediaType;
		pendingTrackIndex = itemIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case android.app.Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev241078.app571636"));
								startActivityForResult(intent, REQUEST_CONFIRM_SET_SOUND);
								break;
							case android.app.Dialog.BUTTON_NEGATIVE:
							default:
								pendingMediaType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// User closed the dialog
						pendingMediaType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Empty feedback is ignored. The shared toast is created once with empty text and then
	 * retargeted for each message.
	 */
	private void showToast(@NonNull String feedback) {
		if (feedback != null && feedback.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(feedback);
				toast.show();
			}
		}
	}

	/**
	 * -1 means take the accent from the toolbar theme's text color. If the theme attribute does
	 * not resolve (0), the accent keeps its previous value. The toolbar text color is then derived
	 * as the theme's secondary text color for that accent, and the accent tints the play, pause
	 * and stop icons, the title and the time text.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			// -1 selects the color of the toolbar theme
			int theme = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, theme));
			}
		} else {
			accentColor = color;
		}
		toolbarTextColor = accentColor;
		int theme = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarTextColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, theme), accentColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}
		TextView progressText = (TextView) findViewById(R.id.time_current);
		if (progressText != null) {
			progressText.setTextColor(accentColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The checks run in this order: external storage mounted, playlist present, valid index, item
	 * not live, and ringtone only on a phone. Only when all pass is the item handed to
	 * SetRingtoneService with the playlist's folder and the RingtoneManager type. Each failed
	 * check shows its own long toast.
	 */
	private void setItemAsSound(int index, int soundType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Do not set live stream or non-phone devices for ringtone
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (isPhoneDevice() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * The local current index is always moved. Playback starts only if the adapter has the item
	 * and the service is bound. The play request is sent with startService so the service runs as
	 * a started service, and the same intent is used to bind when no connection exists yet. The
	 * title view is forgotten so updateNowPlayingUi or the connection sets it again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem track = null;
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(index);
		}

		if ((track != null) && (audioService != null)) {
			// Activity is responsible for setting the entire playlist
			// and telling the service to start or resume playing.
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setPending(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(TRACK_INDEX_EXTRA, index);
			startService(intent);
			// Need to clear title view so that it gets
			// newly found after binder connected
			trackTitleView = null;
			if (!serviceConnected) {
				// Need to bind and wait for listener to initialize and get the current track
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * Only the three RingtoneManager types used by the menu map to names. Any other value throws
	 * IllegalArgumentException.
	 */
	@NonNull
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The expander only describes how to expand: asset folder, automatic mode, and the saved order
	 * and repeat mode. The resulting list is published to the manager before the intent starts,
	 * and the resource array ids tell the manager where the tracks come from. The manager is also
	 * told to save after expanding. The spinner started here is stopped by the EXPANDED or
	 * ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				Radio163949.PLAYLIST_EXPAND_ACTION,
				null,
				getApplicationContext(),
				Radio163949_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetFolder = PLAYLIST_FOLDER;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playbackOrder = getPlaybackMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Radio163949_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID", R.array.Radio163949_track_files);
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio163949_track_titles);
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio163949_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio163949_track_types);
		intent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The adapter is created once. Later calls only swap in the new playlist, so the RecyclerView
	 * keeps the same adapter and layout manager. After the scroll position is restored, any
	 * requested autoplay is attempted and then cleared whether or not it played.
	 */
	private void setupPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio163949
			);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on a different
				// playlist. Example: if the service is paused on this same list, nothing starts,
				// and the request is still dropped below.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayPending = false;
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE, which are written by setShuffleMode and setRepeatMode
	 * and read by getPlaybackMode and getRepeatMode.
	 */
	@NonNull
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev241078.app571636.AudioActivity", Context.MODE_PRIVATE);
	}

	@NonNull
	private Playlist.PlaybackOrder getPlaybackMode() {
		// A stored name takes priority, and valueOf throws if it is not a PlaybackOrder constant.
		// With nothing stored, the order falls back to the playlist's order, then the service's
		// order, then SEQUENTIAL.
		String savedOrder = getPlayerPreferences().getString("PLAYLIST_MODE", null);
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

	private Playlist.RepeatMode getRepeatMode() {
		// Falls back to OFF when nothing is stored. A stored name must match a RepeatMode
		// constant, or valueOf throws.
		return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Reads "listIndex" from this activity's private preferences, as written by saveListState. It
	 * defaults to 0, which scrolls to the top.
	 */
	private void restoreListPosition() {
		int listIndex = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Records the first completely visible row. If none is fully visible, NO_POSITION is replaced
	 * by 0. When a playlist exists, its playback state name and current index are stored as well.
	 */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

		int listIndex = 0;
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePosition != RecyclerView.NO_POSITION) {
			listIndex = firstVisiblePosition;
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Most UI updates depend on this check. It is true only when both exist and the service's list
	 * isSameAs this screen's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M, WRITE_SETTINGS was granted at install, so only newer versions need the
	 * runtime check.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			// Implicit permission if less than marshmallow
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Assumes a phone when there is no TelephonyManager. Otherwise a phone type of NONE marks a
	 * device with no telephony.
	 */
	private boolean isPhoneDevice() {
		boolean isPhoneFeatures = true;
		final TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyService != null) {
			isPhoneFeatures = (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isPhoneFeatures;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio163949_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return Radio163949.MIVORIO_ACTIVITY_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * If the menu already exists, the refresh item's action view is expanded now. Otherwise the
	 * flag records the request and onCreateOptionsMenu replays it. Example: onCreate finds the
	 * manager already expanding before any menu exists, so the flag is set and the spinner appears
	 * once the menu is built.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = refreshMenuItem == null;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service is playing this list. The title is set only when no title
	 * view is cached, since playTrack and onStop null it to force a refresh. A position of -1
	 * shows "0:00". While playing, the progress updater is removed and re-posted for 1000 ms so
	 * that only one chain of updates runs.
	 */
	private void updateNowPlayingUi() {
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The list is published to the manager statically before the SAVE intent, because the intent
	 * itself carries only the file name.
	 */
	private void savePlaylistToFile() {
		// Save the current playlist using the playlist manager service
		Intent saveIntent = new Intent(
				Radio163949.PLAYLIST_SAVE_ACTION,
				null,
				this,
				Radio163949_PlaylistManager.class);
		saveIntent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
		Radio163949_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands a newly loaded or expanded playlist to the audio service, keeping the
	 * service's current track and playback state where the lists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The service's list is left alone when it is neither the list this screen had nor
				// the same as the new one, because the service is playing something else.
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Current index needs update
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if it still points at the item being
					// played. Otherwise the new list is searched for that item, then for its uri.
					// Example: the playing item was at 3 and the refreshed list has it at 5, so
					// index 5 is set. An invalid result leaves the new list's index unchanged.
					if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Use item or URI if item not found
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Carry over state to new playlist
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	//endregion

	//region Public Methods

	@Override
	public final void onItemClick(int index) {
		// Negative indexes mean no row and are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		// The group id encodes the action (6 info, 1 to 3 sound types, 4 share) and the item id
		// carries the track index. onContextItemSelected decodes both.
		if ((playlist == null) || (!playlist.isValidIndex(index))) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhoneDevice()) {
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	//endregion

	//region Overridden Methods
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of this activity's possible parents, taken from a string-array resource.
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
	 * Only the WRITE_SETTINGS screen result is handled. If the user granted it and a request is
	 * pending, the flow resumes at the storage permission step; otherwise the request is dropped.
	 * super still receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CONFIRM_SET_SOUND: {
				if (canWriteSettings()) {
					if ((pendingMediaType != -1) && (pendingTrackIndex != -1)) {
						requestSoundPermissionAndSet(pendingMediaType, pendingTrackIndex);
					}
				} else {
					// User declined, clear pending type
					pendingMediaType = -1;
					pendingTrackIndex = -1;
				}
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
		if (view == null) {
			return;
		}
		final int id = view.getId();
		// Play hands the whole list to the service first and then asks it to play the list's
		// current index, or 0 when there is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				// Activity is responsible for setting the entire playlist
				// and telling the service to start or resume playing.
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if (playlist != null) {
					intent.putExtra(TRACK_INDEX_EXTRA, playlist.getCurrentIndex());
				} else {
					intent.putExtra(TRACK_INDEX_EXTRA, 0);
				}
				intent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_RADIO);
				startService(intent);

				getAnalyticsEventName();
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
			// When the service is playing this list, it does the moving. Otherwise only the local
			// cursor moves and the rows redraw, and nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat below cycles OFF to ONE_TRACK
			// to ALL_TRACKS and back to OFF. Both start from the stored preference, not from the
			// list.
			Playlist.PlaybackOrder order = getPlaybackMode();
			if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
				// Set to shuffle
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				// Reset to sequential
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case OFF:
					// Repeat one
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Repeat all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Reset repeat
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 is not a track entry and goes straight to super. Group ids 1 to 3 are
		// sounds, 4 is share and 6 is info. Ids 11 to 19 drive caching and playback of the chosen
		// track.
		final int track = item.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(item);
		}

		boolean handled = true;
		int id = item.getGroupId();
		switch (id) {
			case REQUEST_WRITE_RINGTONE:
				if (ringtoneEnabled) {
					// Two gates come in order: first the system WRITE_SETTINGS switch, then the
					// storage permission inside requestSoundPermissionAndSet.
					if (canWriteSettings()) {
						requestSoundPermissionAndSet(REQUEST_WRITE_RINGTONE, track);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, track);
					}
				}
				break;
			case REQUEST_WRITE_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSoundPermissionAndSet(REQUEST_WRITE_NOTIFICATION_SOUND, track);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND, track);
					}
				}
				break;
			case REQUEST_WRITE_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSoundPermissionAndSet(REQUEST_WRITE_ALARM_SOUND, track);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SOUND, track);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(track);
						if (audioItem != null) {
							String itemText = buildNowPlayingText(audioItem);
							if (itemText.length() == 0) {
								itemText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Download then play: a play intent for this track is wrapped in a PendingIntent with
			// a fresh request code, so it is not matched to an earlier pending intent. It also
			// carries a pending load intent so the service can fetch the latest playlist. The
			// bound cache service receives it directly; otherwise a DOWNLOAD intent with AUTOPLAY
			// carries it.
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(track);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev241078.app571636.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(TRACK_INDEX_EXTRA, track);
						playIntent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_RADIO);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_MANAGER_PREFIX", Radio163949_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev241078.app571636.extra.TITLE", title);
						}
						// Tell service how to get most up to date playlist if intent gets re-delivered
						Intent loadIntent = Radio163949_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								// Download, then play
								audioCacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// 12 downloads without playing, 19 deletes the cached file, and 13 cancels a download
			// but needs the bound cache service. Live and non-downloadable items are skipped for
			// downloads.
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(track);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(track);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			case 13:
				if ((this.playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = this.playlist.getItem(track);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(track);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) act only when the chosen track is the current one in the
			// playlist the service is playing. A request for any other row does nothing.
			case 16:
				if (audioService != null) {
					if ((this.playlist != null) && (this.playlist.isSameAs(audioService.getPlaylist()) && (this.playlist.isCurrentIndex(track)))) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setPending(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null) {
					if ((this.playlist != null) && (this.playlist.isSameAs(audioService.getPlaylist()) && (this.playlist.isCurrentIndex(track)))) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setPending(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Resets stored progress to 0. If the track is the one playing, playback is stopped
			// first. Rows redraw only when a reset was actually made, which needs the cache
			// service unless the track was current.
			case 18:
				if ((audioService != null) && (this.playlist != null)) {
					boolean progressReset = false;
					if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setPending(false);
						audioService.stopPlayback();
						// Reset cached progress to zero
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(this.playlist.getItemUri(track), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(this.playlist.getItemUri(track), 0);
						progressReset = true;
					}
					if (progressReset) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// The spinner dialog's onPrepareDialog reads trackInfoItem and starts the lookup, so
			// the item has to be stored before showDialog.
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(track);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_RESTORING_TRACK_INFO);
					}
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set by the base class, so the views looked up below already exist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio163949_activity_title);

		// Connect to activity controls for play, pause, and stop
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			// The controls are inflated into the stub before the play, pause and stop buttons are
			// looked up, because those buttons are part of the stub's layout.
			musicControlStub.setLayoutResource(R.layout.radio_controls);
			musicControlStub.setInflatedId(View.NO_ID);
			View musicControlLayout = musicControlStub.inflate();
			if (musicControlLayout == null) {
				musicControlStub.setVisibility(View.GONE);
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

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameRes(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the info dialog and menu state. A saved trackInfoItem means a lookup was
		// interrupted, which affects the load age chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LATEST_BAD_7_HTML_KEY);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(PLAYER_STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_BUTTONS_REFRESH_SPINNING_KEY);
			needRefreshAction = savedInstanceState.getBoolean(SHOW_REFRESH_BUTTON_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDING_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a track to start once the playlist and the service are both
			// ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is not already working: expandable lists load the saved file (one day old
		// at most, or 0 while info is being restored), and other lists are built directly from the
		// resources and shown. If it is working, nothing new starts, and the reply reaches the
		// receiver registered in onStart.
		if (!Radio163949_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio163949_track_types, R.array.Radio163949_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Check for saved playlist and restore if available then decide if needs to be refreshed
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (gettingTrackInfo || showingTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable playlists are built directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetFolder = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio163949_track_files, R.array.Radio163949_track_titles, R.array.Radio163949_track_descriptions, R.array.Radio163949_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.playbackOrder = getPlaybackMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				setupPlaylistView();
			}
		} else {
			// On a fresh launch these flags are computed. After recreation the values restored
			// from the bundle above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio163949_track_types, R.array.Radio163949_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio163949_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Track initial orientation
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Toolbar theme colors apply until onToolbarSwatchReady supplies real ones.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it on every
			// show and onSaveInstanceState reads its scroll position.
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;
			// Cancelling the spinner interrupts the running lookup and drops the item, so a later
			// state save does not restart it.
			case DIALOG_RESTORING_TRACK_INFO: {
				ProgressDialog procDialog = new ProgressDialog(this);
				dialog = procDialog;
				procDialog.setMessage(getString(R.string.getting_track_info));
				procDialog.setIndeterminate(true);
				procDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_RESTORING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the action bar. Without showShareMenu it is removed.
		if (showShareMenu) {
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
		// The refresh item is kept only when needed and remembered so the spinner can be expanded
		// on it. A spinner requested earlier is replayed now that the item exists.
		if (needRefreshAction) {
			// Save refresh item so it can be manipulated based on expanding status of list
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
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

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info lookup and drops the service reference. Unbinding happens earlier,
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
			// Shuffle choices store the order but leave handled false, so the item also goes to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off: {
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
				handled = false;
				setShuffleMode(order, null);
			}
			break;
			case R.id.shuffle_mode_on: {
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
				handled = false;
				setShuffleMode(order, null);
			}
			break;
			// The repeat choices count as handled only when a playlist exists. Without one nothing
			// changes and super receives the item.
			case R.id.repeat_mode_off:
				handled = (playlist != null) ? true : false;
				if (handled) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_single:
				handled = (playlist != null) ? true : false;
				if (handled) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_all:
				handled = (playlist != null) ? true : false;
				if (handled) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;
			// With an active service the text is its track title wrapped in listening_to, except
			// the no_track text, which counts as empty, plus the current uri. Example: title
			// "Tune" and uri "u" give the wrapped "Tune" followed by " u". Without a service the
			// playlist's current item is used, and the app name is the final fallback.
			case R.id.share: {
				String itemText = "";
				if ((audioService != null) && audioService.isActive()) {
					itemText = audioService.getTrackTitle();
					if ((itemText != null) && itemText.length() > 0) {
						if (!itemText.equals(getString(R.string.no_track))) {
							itemText = getString(R.string.listening_to, itemText);
						} else {
							itemText = "";
						}
					} else {
						itemText = "";
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasUri()) {
						itemText = (itemText.length() > 0) ? itemText + " " + audioItem.uri : audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					itemText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (itemText.length() == 0) {
					itemText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, itemText);
				startActivity(intent);
			}
			break;
			// The scroll position is saved first so restoreListPosition can return to it once the
			// expanded list arrives.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saving on pause keeps the scroll row and the playlist state even if the process is
		// killed afterwards.
		super.onPause();

		saveListState();

		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog, each of the five sections (title, artist,
	 * album, year, status, description) is shown or hidden as a unit. For the spinner it starts
	 * the matching lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (!showingTrackInfo) {
					break;
				} else if (trackInfoView == null) {
					break;
				}
				// View specific track information
				TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoText != null) {
					// An empty title shows the track_has_no_title text instead.
					String text = ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
					trackInfoText.setText(text);
				}
				View infoHeaderText = trackInfoView.findViewById(R.id.artist_heading);
				View infoTextLine = trackInfoView.findViewById(R.id.artist_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					// Make sure all parts of text are available
					if (infoHeaderText != null) {
						infoHeaderText.setVisibility(View.VISIBLE);
					}
					if (infoTextLine != null) {
						infoTextLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoArtist);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					// Make sure all parts of text are removed if empty
					if (infoHeaderText != null) {
						infoHeaderText.setVisibility(View.GONE);
					}
					if (infoTextLine != null) {
						infoTextLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}
				infoHeaderText = trackInfoView.findViewById(R.id.album_heading);
				infoTextLine = trackInfoView.findViewById(R.id.album_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					// Make sure all parts of text are available
					if (infoHeaderText != null) {
						infoHeaderText.setVisibility(View.VISIBLE);
					}
					if (infoTextLine != null) {
						infoTextLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoAlbum);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					// Make sure all parts of text are removed if empty
					if (infoHeaderText != null) {
						infoHeaderText.setVisibility(View.GONE);
					}
					if (infoTextLine != null) {
						infoTextLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}
				infoHeaderText = trackInfoView.findViewById(R.id.year_heading);
				infoTextLine = trackInfoView.findViewById(R.id.year_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					// Make sure all parts of text are available
					if (infoHeaderText != null) {
						infoHeaderText.setVisibility(View.VISIBLE);
					}
					if (infoTextLine != null) {
						infoTextLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoYear);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					// Make sure all parts of text are removed if empty
					if (infoHeaderText != null) {
						infoHeaderText.setVisibility(View.GONE);
					}
					if (infoTextLine != null) {
						infoTextLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}
				infoHeaderText = trackInfoView.findViewById(R.id.shoutcast_heading);
				infoTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					// Make sure all parts of text are available
					if (infoHeaderText != null) {
						infoHeaderText.setVisibility(View.VISIBLE);
					}
					if (infoTextLine != null) {
						infoTextLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoShoutcast);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					// Make sure all parts of text are removed if empty
					if (infoHeaderText != null) {
						infoHeaderText.setVisibility(View.GONE);
					}
					if (infoTextLine != null) {
						infoTextLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}
				infoHeaderText = trackInfoView.findViewById(R.id.description_heading);
				infoTextLine = trackInfoView.findViewById(R.id.description_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					// Make sure all parts of text are available
					if (infoHeaderText != null) {
						infoHeaderText.setVisibility(View.VISIBLE);
					}
					if (infoTextLine != null) {
						infoTextLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoDescription);
						trackInfoText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out,
						// once the scroll range can reach the saved offset.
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
				} else {
					// Make sure all parts of text are removed if empty
					if (infoHeaderText != null) {
						infoHeaderText.setVisibility(View.GONE);
					}
					if (infoTextLine != null) {
						infoTextLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}
			}
			break;
			case DIALOG_RESTORING_TRACK_INFO: {
				// No item shows an error toast. A live item runs LiveInfoTask unless its uri
				// equals lastBadHtml, in which case empty info is shown. An asset opens its file
				// descriptor for AssetInfoTask, and any other item is passed to FileInfoTask by
				// uri. Each task is stored so it can be cancelled.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new TrackInfoErrorToast(this));
					}
				} else if (audioItem.type.isLive()) {
					// Live stream
					if (isDifferentFromLastHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						LiveInfoTask task = new LiveInfoTask(new TrackInfoAudioListener(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, AudioInfo.empty());
					}
				} else {
					// Not a live stream
					trackInfoItem = audioItem;
					TrackInfoCallback listener = new TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
							// Example: folder "Radio163949/radio_playlist_4" and uri "a.mp3" give
							// "Radio163949/radio_playlist_4/a.mp3". A null or empty folder uses
							// the uri as it is.
							String path = ((folder != null) && (!"".equals(folder))) ? (folder + "/" + uri) : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRefresh(this, audioItem));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The track comes from pendingTrackIndex, stored before the request was made. Whatever the
		// code or the outcome, the pending request is cleared after the switch.
		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case REQUEST_WRITE_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQUEST_WRITE_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		pendingMediaType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists react. EXPANDED runs another expansion, SAVED reloads a file up to
		// one day old, and any other manager status leaves the list as it is.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio163949_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Check for saved playlist and restore if available then decide if needs to be refreshed
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is in progress. onPause sets it back to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a lookup is pending. The scroll offset is read from the
		// live view only while the dialog is showing; otherwise the stored offset is not written.
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		outState.putString(LATEST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo) {
			View scrollView = (trackInfoView != null) ? trackInfoView.findViewById(R.id.scrollview) : null;
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_BUTTONS_REFRESH_SPINNING_KEY, startProgressWhenReady);
		outState.putBoolean(SHOW_REFRESH_BUTTON_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDING_KEY, playlistExpandable);
		outState.putString(PLAYER_STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binds the audio service with a START intent unless a binding already exists or is under
		// way. The cache service is bound on every start. Each receiver is registered only if it
		// is not already, and onStop unregisters and nulls it, so starts and stops stay paired.
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !serviceBinding) {
			// Start actual playback service using intent
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev241078.app571636.audio.action.START", null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_RADIO);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Register receiver for updates from the play back service.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
			filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
			filter.addAction(POSITION_CHANGED_ACTION);
			filter.addAction(TRACK_CHANGED_ACTION);
			filter.addAction(ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register receiver for setting item.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
			filter.addAction(RINGTONE_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register receiver for updates from the playlist manager service.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
			filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			filter.addAction(PLAYLIST_SAVED_ACTION);
			filter.addAction(PLAYLIST_EXPANDED_ACTION);
			filter.addAction(PLAYLIST_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the progress chain and the blinking, leaving the time visible. An expandable list
		// is saved unless the manager is already saving. The cache sync is cancelled, the services
		// are unbound and the receivers unregistered, so the next onStart can redo all of it.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (playlistExpandable && !Radio163949_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceConnected || serviceBinding) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;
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

		// Cached views are dropped so they are found again, and updateNowPlayingUi sets the title
		// again, after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int normalColor, int lightColor) {
		// A normalColor of -1 leaves the controls' background alone. lightColor is passed on,
		// where -1 again means use the toolbar theme.
		if (normalColor != -1) {
			toolbarColor = normalColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(lightColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and RINGTONE_ERROR broadcasts from
	 * SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!RINGTONE_SET_ACTION.equals(action)) {
				RINGTONE_ERROR_ACTION.equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Whether the service may take the list is decided before playlist is replaced, so it
			// is compared with the old list. The loaded list then gets the stored repeat and
			// order, because the saved file may hold other values. It is synced into the service,
			// shown and saved back.
			if (PLAYLIST_LOADED_ACTION.equals(action)) {
				boolean serviceCanTakePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackMode();
				Playlist loadedList = Radio163949_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = newRepeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					savePlaylistToFile();
					if (serviceCanTakePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					updateNowPlayingUi();
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
				// No usable saved file, so the list is rebuilt by expansion.
				expandPlaylist();
			} else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
				boolean serviceCanTakePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackMode();
				Playlist expandedList = Radio163949_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = newRepeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					if (serviceCanTakePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				stopRefreshProgress();
			} else if (!PLAYLIST_SAVED_ACTION.equals(action) && PLAYLIST_ERROR_ACTION.equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Cancel any current expanding status if it failed
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are dropped while the service is playing another screen's list, so this
			// UI never shows that list's state.
			final String action = intent.getAction();
			// Only react to the service while it plays this activity's playlist
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if (STATE_CHANGED_ACTION.equals(action)) {
				String gotState = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
				// The STATE extra must be present and name a PlaybackState constant, or valueOf
				// throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(gotState);
				switch (state) {
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if ((blinkHelper != null) && (currentTimeView != null)) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						if ((blinkHelper != null) && (currentTimeView != null)) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// While paused, the time text blinks. Every other state stops the blinking and
					// forces the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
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
						if ((blinkHelper != null) && (currentTimeView != null)) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared, but the no_track text is left as it is.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their play indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (POSITION_CHANGED_ACTION.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String currentTime = TimeFormatter.format(position);
					setCurrentTimeText(currentTime);
				} else {
					int position = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
					String currentTime = TimeFormatter.format(position);
					setCurrentTimeText(currentTime);
				}
			} else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
				// Empty text means no track. Text received after the service has stopped is
				// blanked unless the current status is already the no_track text.
				String gotNowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.NOW_PLAYING_TEXT");
				String setNowPlayingText;
				if ((gotNowPlayingText != null) && (gotNowPlayingText.length() != 0)) {
					setNowPlayingText = gotNowPlayingText;
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setNowPlayingText = "";
					}
				} else {
					setNowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(setNowPlayingText);
			} else if (ERROR_ACTION.equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs off the main thread and checks each playlist item's cache record against the file on
	 * disk, then marks the current item's play state. The activity field must be set before
	 * execute. Cancellation is checked on every pass, and onPostExecute redraws the list only when
	 * something changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio163949 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean anyChanges = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean autoDownloading = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is playing another list, an empty item stands in as current
					// so that no row matches it.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					anyChanges = false;
					for (int index = 0; (index < size) && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.cached) {
									// An entry counts as cached only when caching is enabled, the
									// file name is not empty and the file exists. A cached flag
									// whose file has gone is cleared. A DOWNLOADED entry without
									// the flag is flagged if its file is there and reset to NONE
									// if not.
									boolean isCached = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!isCached) {
										activity.audioCacheService.setItemFlag(itemUri, false);
										anyChanges = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (isCached) {
										activity.audioCacheService.setItemFlag(itemUri, true);
									} else {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									}
									anyChanges = true;
								}
								CacheItem.CacheState gotState = cacheItem.state;
								// With auto-download on, QUEUED downloadable non-live items start
								// downloading. PLAYING or STREAMING marks on anything that is not
								// the current item become STOPPED.
								if (autoDownloading && (gotState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((gotState == CacheItem.CacheState.PLAYING) || (gotState == CacheItem.CacheState.STREAMING)) {
									// Make sure items are not left marked as playing
									if (!samePlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
										anyChanges = true;
									}
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setItemState(itemUri, state);
									anyChanges = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				} else {
					// Without a service there is no current item, so only the cached flags and
					// DOWNLOADED states are checked against the files.
					int size = activity.playlist.size();
					anyChanges = false;
					for (int index = 0; (index < size) && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}
						String itemUri = audioItem.uri;
						if (!activity.audioCacheService.hasItem(itemUri)) {
							continue;
						}
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
						if (cacheItem.cached) {
							boolean isCached = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
							if (isCached) {
								continue;
							}
							activity.audioCacheService.setItemFlag(itemUri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							boolean isCached = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
							if (isCached) {
								activity.audioCacheService.setItemFlag(itemUri, true);
							} else {
								activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
							}
						}
						anyChanges = true;
					}
				}
			}

			return anyChanges;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean anyChanges = (Boolean) result;
			// The result is the Boolean from doInBackground. A cancelled task leaves the list as
			// it is.
			if (!isCancelled() && anyChanges) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	//endregion

	//region Event Handlers
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the reference held by the binder. If the service already holds a
		// list that is the same as this screen's, that object is adopted so both share one list
		// and index. If the service's list is missing or empty, it is given this one. Any autoplay
		// request then runs.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;
			updateNowPlayingUi();

			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setPending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setPending(false);
				}
				// A specific autoplay track takes precedence over autoPlayPending, and both are
				// cleared once one has started.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}
	};


	/**
	 * Each connection selects the shared "audio_cache.dat" cache, then merges this activity's
	 * cache file into it and deletes that file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheBinding = null;
		}
	};


	/**
	 * Each tick flips the time text between visible and invisible. It is started for Paused and
	 * stopped, with the text forced visible, on play, prepare, stop and onStop.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Toggle the visibility of the current time
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});


	/**
	 * While the service is playing, this re-posts itself every 1000 ms and ends once playback
	 * stops. A position of -1 shows "0:00". It posts on the seek bar when one exists and on the
	 * time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Progress made in 1 second increments
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					} else {
						seekBar.setProgress(position);
						String currentTime = "0:00";
						setCurrentTimeText(currentTime);
					}
					if (audioService.isPlaying()) {
						// Keep updating until paused or stopped
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						String currentTime = TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					} else {
						String currentTime = "0:00";
						setCurrentTimeText(currentTime);
					}
					if (audioService.isPlaying()) {
						// Keep updating until paused or stopped
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	//endregion
}
