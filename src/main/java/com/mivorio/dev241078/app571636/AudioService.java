package com.mivorio.dev241078.app571636;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Playback service that every radio screen drives: it plays the tracks of one playlist on the
 * platform MediaPlayer (a stream or remote file by its URL, an asset from the playlist's folder, a
 * cached file by its path), takes its commands as start intents and through a binding, and
 * reports state, title, position and errors through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String ACTION_START = "com.mivorio.dev241078.app571636.audio.action.START";
	private static final String ACTION_PLAY = "com.mivorio.dev241078.app571636.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev241078.app571636.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev241078.app571636.audio.action.STOP";
	private static final String ACTION_NEXT = "com.mivorio.dev241078.app571636.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev241078.app571636.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev241078.app571636.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev241078.app571636.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app571636.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.mivorio.dev241078.app571636.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev241078.app571636.extra.PLAYLIST_LOAD_INTENT";

	private static final String CHANNEL_ID = "audio_playback";

	/**
	 * States of the player, sent by name in STATE_CHANGED's STATE extra.
	 */
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	/**
	 * The running service; the playlist managers' hooks hand their playlists to it.
	 */
	private static AudioService instance;

	/**
	 * Player type of the screen that drives the service, sent back with each state change (the
	 * radio screens set 3).
	 */
	public int playerType;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager localBroadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private String title = "";
	/**
	 * True while the current track comes from the network rather than an asset or a cached file.
	 */
	private boolean streaming;
	/**
	 * Set while a play request waits for its playlist (pendingPlaylistId) to be loaded by its
	 * playlist manager; the track pendingIndex is then played.
	 */
	private boolean pending;
	private String pendingPlaylistId;
	private int pendingIndex;
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheService = null;
		}
	};

	/**
	 * Broadcasts the position once a second while a track plays.
	 */
	private final Runnable positionRunnable = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = newBroadcast("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED");
				intent.putExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", getPosition());
				localBroadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Hook for the playlist managers, called on their worker thread after a fresh load.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Hook for the playlist managers, called on their worker thread after an expansion.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * On the main thread, gives the playlist to the running service if a play request waits for
	 * a playlist with its id.
	 */
	private static void handOver(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.pending && playlist != null
						&& playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
					service.pending = false;
					service.setPlaylist(playlist);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist to play from; a playlist it replaces no longer shows a state.
	 */
	public void setPlaylist(Playlist playlist) {
		if (this.playlist != null && this.playlist != playlist) {
			this.playlist.playbackState = PlaybackState.Stopped;
		}
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = state;
		}
	}

	/**
	 * Clears or sets the flag of a play request that waits for its playlist to be loaded.
	 */
	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getTrackTitle() {
		return title;
	}

	/**
	 * The position in the current track in milliseconds, or -1 when none is known.
	 */
	public int getPosition() {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/**
	 * True from the play request on, while the track prepares and plays.
	 */
	public boolean isPlaying() {
		return state == PlaybackState.Preparing || state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while there is a current track, playing, preparing or paused.
	 */
	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * Stops and releases the current track; the playlist and its cursor stay.
	 */
	public void stopPlayback() {
		releasePlayer();
		stopForeground(true);
		setState(PlaybackState.Stopped);
	}

	// Playback

	/**
	 * Makes the track at index current (the first of the playback order if there is no such
	 * track) and starts preparing it.
	 */
	private void play(int index) {
		releasePlayer();
		playlist.setCurrentIndex(index);
		if (playlist.getCurrentIndex() == -1) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		}
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			stopPlayback();
			return;
		}
		title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		localBroadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED"));
		broadcastNowPlayingText();

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// An asset's path is relative to the playlist's folder
				String path = item.uri;
				if (playlist.folder != null && playlist.folder.length() > 0) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				streaming = false;
			} else if (cacheService != null && cacheService.isCached(item.uri)) {
				player.setDataSource(cacheService.getFilePath(item.uri));
				streaming = false;
			} else {
				player.setDataSource(item.uri);
				streaming = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}
		setState(PlaybackState.Preparing);
		startForegroundNotification();
		player.prepareAsync();
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			stopForeground(false);
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		player.start();
		startForegroundNotification();
		setState(PlaybackState.Playing);
		handler.post(positionRunnable);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionRunnable);
		if (player != null) {
			player.release();
			player = null;
		}
		streaming = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
		handler.post(positionRunnable);
	}

	/**
	 * At the end of a track the next one by the playlist's order and repeat mode plays; at the end
	 * of the list (repeat off) playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String message = getString(R.string.unable_to_play_track, title);
		stopPlayback();
		Intent intent = newBroadcast("com.mivorio.dev241078.app571636.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE", message);
		localBroadcastManager.sendBroadcast(intent);
		// Handled, so no completion follows
		return true;
	}

	// Broadcasts

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent intent = newBroadcast("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev241078.app571636.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = newBroadcast("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.mivorio.dev241078.app571636.extra.NOW_PLAYING_TEXT", title);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void startForegroundNotification() {
		Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(title)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
		startForeground(R.id.audio_notification, notification);
	}

	// Lifecycle management

	@Override
	public IBinder onBind(Intent intent) {
		// Clients receive a binder that exposes this service instance.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Create the foreground notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
		}

		// The cache service tells which tracks are downloaded, to play them from their files
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (action.equals(ACTION_START)) {
			// This variation of intent is only to start the service
		} else if (action.equals(ACTION_PLAY)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The request names a playlist the service doesn't hold (e.g. a download's
				// autoplay after the screen went away): its manager loads it, and
				// onPlaylistLoaded then plays the track.
				pending = true;
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				String requestTitle = intent.getStringExtra(EXTRA_TITLE);
				if (requestTitle != null) {
					title = requestTitle;
					broadcastNowPlayingText();
				}
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			} else if (playlist != null) {
				if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
					resume();
				} else {
					play(index);
				}
			}
		} else if (action.equals(ACTION_PAUSE)) {
			pause();
		} else if (action.equals(ACTION_STOP)) {
			stopPlayback();
		} else if (action.equals(ACTION_NEXT)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (action.equals(ACTION_PREVIOUS)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}
}
