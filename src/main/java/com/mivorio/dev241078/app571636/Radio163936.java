package com.mivorio.dev241078.app571636;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Radio screen: lists its playlist (built from its track arrays, or, when they name a remote
 * playlist, loaded, expanded and saved through Radio163936_PlaylistManager), plays a tapped track
 * through AudioService with the radio_controls buttons, and shows a track's info from its context
 * menu: dialog 3 (progress) while Radio163936AudioListener, Radio163936TrackInfoListener or
 * Radio163936TrackInfoFallback gets it, then dialog 2.
 */
public class Radio163936 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	private static final String PREFIX = "com.mivorio.dev241078.app571636.";
	private static final String MANAGER = Radio163936_PlaylistManager.getActionPrefix();
	private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
	private static final String PLAYLIST_FILE = "Radio163936_playlist.json";
	/** Asset tracks are files in this folder of the app's assets. */
	private static final String ASSET_FOLDER = "audio";

	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	private Playlist playlist;
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	private boolean refreshSpinning;

	private AudioService audioService;
	private boolean bound;
	private TextView trackTitleView, timeView;
	private SeekBar seekBar;
	private View playButton, pauseButton;
	private String statusText;
	private boolean blinkVisible;
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view, so a paused track's time blinks.
			blinkVisible = !blinkVisible;
			timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		}
	});

	// The track-info dialogs (2 shows the info, 3 the progress of its lookup) and their state.
	View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/** The stream whose status page failed last; it is not asked again. */
	volatile String lastBadHtml;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return new ParentChecker().isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio163936_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio163936_activity_title);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.radio_controls);
		controls.inflate();
		trackTitleView = (TextView) findViewById(R.id.track_title);
		timeView = (TextView) findViewById(R.id.time_current);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		playButton = findViewById(R.id.play);
		pauseButton = findViewById(R.id.pause);
		playButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
		// Shuffle and repeat are not offered on this screen.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		if (savedInstanceState != null) {
			// A lookup that was running comes back with its progress dialog, which starts it again.
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			if (savedInstanceState.getString("StatusText") != null) {
				setTitleText(savedInstanceState.getString("StatusText"));
			}
		}
		playlistExpandable = Playlist.isExpandable(this, R.array.Radio163936_track_types, R.array.Radio163936_track_files);
		if (!playlistExpandable) {
			playlist = newExpander().withResources(this, R.array.Radio163936_track_files, R.array.Radio163936_track_titles,
					R.array.Radio163936_track_descriptions, R.array.Radio163936_track_types).build();
			refreshList();
		} else if (savedInstanceState != null && Radio163936_PlaylistManager.isLoading(this)) {
			// The manager is still at work for the screen before recreation; its broadcast brings
			// the playlist here.
			startRefreshAnimation();
		} else {
			// A saved playlist up to a day old is listed; otherwise (PLAYLIST_NOT_LOADED) the
			// arrays are expanded again.
			startService(Radio163936_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE)
					.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1)));
			startRefreshAnimation();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
		bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
		filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
		filter.addAction(PREFIX + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(audioReceiver, filter);
		filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(MANAGER + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved for the next start.
		if (playlistExpandable && playlist != null && !Radio163936_PlaylistManager.isSavingOrExpanding(this)) {
			Radio163936_PlaylistManager.setCurrentPlaylist(playlist);
			startService(new Intent(MANAGER + "action.SAVE", null, this, Radio163936_PlaylistManager.class)
					.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE));
		}
		if (bound) {
			unbindService(connection);
			bound = false;
		}
		audioService = null;
		broadcastManager.unregisterReceiver(audioReceiver);
		broadcastManager.unregisterReceiver(playlistReceiver);
		stopBlinking();
	}

	@Override
	public void onDestroy() {
		// The lookup must not post its dialog to a finished screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Refresh is the only action, and only an expandable playlist has it. Its action view is
		// the spinner shown while the manager works.
		if (playlistExpandable) {
			refreshItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.refresh).setIcon(R.drawable.ic_refresh);
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
			MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {
		playTrack(position);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.play) {
			// The current track (the first when none); a paused one resumes.
			playTrack(playlist != null ? playlist.getCurrentIndex() : -1);
		} else if (isPlayingThisPlaylist()) {
			String action = id == R.id.pause ? audioService.getPauseAction() : id == R.id.stop ? audioService.getStopAction()
					: id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
			startService(new Intent(action, null, this, AudioService.class));
		} else if (playlist != null && (id == R.id.prev || id == R.id.next)) {
			// While the service plays no track of this playlist, only the list's cursor moves.
			if (id == R.id.prev) {
				playlist.previous();
			} else {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
			}
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			// Group 6 is track info; the item id carries the track's position.
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = menuItem.getGroupId() == 6 && playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		gettingTrackInfoItem = item;
		showDialog(3);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		} else if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancelled lookup is dropped, so it is not started again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					dropTrackInfoLookup(Radio163936.this);
					removeDialog(3);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				title.setText(trackInfoTitle);
			} else {
				title.setText(R.string.track_has_no_title);
			}
			showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		} else if (id == 3) {
			// Preparing the progress dialog starts the lookup of gettingTrackInfoItem.
			AudioItem item = gettingTrackInfoItem;
			if (item == null) {
				// Posted: the dialog being prepared can't be removed from inside its preparation.
				handler.post(new Radio163936ErrorRunnable(this));
			} else if (item.type.isLive()) {
				// A stream whose status page failed before is shown without its status.
				if (item.uri != null && !item.uri.equals(lastBadHtml)) {
					LiveInfoTask task = new LiveInfoTask(new Radio163936AudioListener(this, item));
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfoDialog(item, AudioInfo.empty());
				}
			} else if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(new Radio163936TrackInfoListener(this, item));
				try {
					task.execute(getAssets().openFd(ASSET_FOLDER + "/" + item.uri));
					trackInfoTask = task;
				} catch (IOException e) {
					// An asset that can't be opened shows its title and description only.
					handler.post(new Radio163936TrackInfoFallback(this, item));
				}
			} else {
				FileInfoTask task = new FileInfoTask(new Radio163936TrackInfoListener(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		}
	}

	/**
	 * Shows a stream's info: its title with the song now on the air, and the status page's
	 * figures; AudioInfo.empty() (no status) leaves the title alone. Posted to the main thread.
	 */
	void showTrackInfoDialog(final AudioItem item, final AudioInfo info) {
		dropTrackInfoLookup(this);
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				clearTrackInfo(Radio163936.this);
				trackInfoTitle = item.title;
				if (info != AudioInfo.empty()) {
					String br = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + br + br + info.getSongTitle();
					}
					trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + br
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + br
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoDescription = item.description;
				scrollTrackInfoToTop(Radio163936.this);
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** Blanks the six info fields before a track's info is filled in. */
	static void clearTrackInfo(Radio163936 radio) {
		radio.trackInfoTitle = "";
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = "";
	}

	/** The info view, built once and filled by onPrepareDialog, shows a new track from its top. */
	static void scrollTrackInfoToTop(Radio163936 radio) {
		if (radio.trackInfoView != null) {
			radio.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	/** The lookup has answered or was cancelled: it is dropped, so a saved state doesn't restart it. */
	static void dropTrackInfoLookup(Radio163936 radio) {
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
	}

	/** Shows a field's heading, line and text when it has a value, and hides them otherwise. */
	private void showField(int headingId, int lineId, int textId, String value) {
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	private Playlist.PlaylistExpander newExpander() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = getClass().getName();
		expander.assetFolder = ASSET_FOLDER;
		return expander;
	}

	/** The manager expands a template of this screen's playlist from the arrays and saves it. */
	private void expandPlaylist() {
		Radio163936_PlaylistManager.setCurrentPlaylist(newExpander().build());
		startService(new Intent(MANAGER + "action.EXPAND", null, this, Radio163936_PlaylistManager.class)
				.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio163936_track_files)
				.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio163936_track_titles)
				.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio163936_track_descriptions)
				.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio163936_track_types)
				.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE)
				.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
		startRefreshAnimation();
	}

	/** Lists a playlist from the manager; the service, playing this one, goes on in the new object. */
	private void setPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist.isSameAs(audioService.getPlaylist())) {
			AudioItem current = audioService.getCurrentItem();
			if (current != null) {
				newPlaylist.setCurrentIndex(newPlaylist.indexOf(current));
			}
			audioService.setPlaylist(newPlaylist);
		}
		playlist = newPlaylist;
		refreshList();
	}

	private void refreshList() {
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio163936));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/** Plays the track at position (-1: the current or first one) of this playlist. */
	private void playTrack(int position) {
		if (audioService == null || playlist == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.setPending(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", position);
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
		startService(intent);
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/** Title, time, play/pause and blinking as the service has them for this playlist. */
	private void updateNowPlaying() {
		boolean thisPlaylist = isPlayingThisPlaylist();
		if (thisPlaylist && audioService.isActive()) {
			setTitleText(audioService.getTrackTitle());
			timeView.setText(TimeFormatter.format(Math.max(audioService.getPosition(), 0)));
		}
		playButton.setVisibility(thisPlaylist && audioService.isPlaying() ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(thisPlaylist && audioService.isPlaying() ? View.VISIBLE : View.GONE);
		if (thisPlaylist && audioService.isPaused()) {
			blinkTimer.start();
		} else {
			stopBlinking();
		}
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	private void stopBlinking() {
		blinkTimer.stop();
		timeView.setVisibility(View.VISIBLE);
	}

	private void setTitleText(String text) {
		// Kept for the saved state.
		statusText = text;
		trackTitleView.setText(text);
	}

	private void startRefreshAnimation() {
		// Without the menu yet, the spinner starts once onCreateOptionsMenu has made it.
		refreshSpinning = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshAnimation() {
		refreshSpinning = false;
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
	}

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// The service's object of this playlist is taken over, so both follow one cursor.
			if (isPlayingThisPlaylist()) {
				playlist = audioService.getPlaylist();
				refreshList();
			}
			updateNowPlaying();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about another screen's playlist are not shown here.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if ((PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
				if (audioService.isStopped()) {
					seekBar.setProgress(0);
					timeView.setText(TimeFormatter.format(0));
				}
				updateNowPlaying();
			} else if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
				setTitleText(text != null && text.length() > 0 ? text : getString(R.string.no_track));
			} else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
				int position = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				timeView.setText(TimeFormatter.format(position));
			} else if ((PREFIX + "broadcast.ERROR").equals(action)) {
				setTitleText(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
			}
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved playlist (or a stale one): the arrays are expanded again.
				expandPlaylist();
				return;
			}
			stopRefreshAnimation();
			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				setPlaylist(Radio163936_PlaylistManager.getCurrentPlaylist());
			}
		}
	};
}
