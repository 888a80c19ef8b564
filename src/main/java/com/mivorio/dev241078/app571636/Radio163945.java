/*
 * Shows one playlist of audio tracks in a list with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. onStart binds the player and
 * cache services and registers three local broadcast receivers; onStop undoes each of those steps,
 * so the receivers and the cached title view and seek bar are only in use between those two calls.
 * The playlist either comes from Radio163945_PlaylistManager, which loads or expands it in a
 * service and answers with broadcasts handled by PlaylistManagerReceiver, or is built from
 * resource arrays in onCreate when it cannot be expanded. Player broadcasts change the title, time
 * label, seek bar and play/pause buttons only while the service is playing this screen's playlist.
 * Long-press actions set a track as a ringtone, notification or alarm sound once the needed
 * permissions are granted, share it, download or delete cached copies, or open a track info dialog
 * that background lookup tasks fill in.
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

import com.mivorio.dev241078.app571636.AudioService.PlaybackState;
import com.mivorio.dev241078.app571636.CacheItem.CacheState;
import com.mivorio.dev241078.app571636.Playlist.AdvanceReason;
import com.mivorio.dev241078.app571636.Playlist.ExpandMode;
import com.mivorio.dev241078.app571636.Playlist.PlaybackOrder;
import com.mivorio.dev241078.app571636.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app571636.Playlist.RepeatMode;
import com.mivorio.dev241078.app571636.PlaylistAdapter.ItemClickListener;
import com.mivorio.dev241078.app571636.PlaylistAdapter.TrackMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons. refreshList also passes the activity three
 * times to the PlaylistAdapter it creates, which then calls onItemClick and onCreateTrackMenu for
 * the list rows.
 */
public class Radio163945 extends MivorioActivity implements View.OnClickListener, ItemClickListener, TrackMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the player's state, position, now-playing text, track and error
     * broadcasts, and unregistered in onStop. Every action is ignored unless the service is
     * currently playing this activity's playlist, so playback of another playlist never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (Radio163945.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra goes through PlaybackState.valueOf, so senders must put in
                    // the exact name of a PlaybackState constant.
                    String state = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(state)) {
                        case Stopped:
                            // onStop drops the seek bar reference, so the seek bar is looked up
                            // again here before it is reset to zero.
                            if (Radio163945.this.seekBar == null) {
                                Radio163945.this.seekBar = (SeekBar) Radio163945.this.findViewById(R.id.seekbar);
                            }
                            if (Radio163945.this.seekBar != null) {
                                Radio163945.this.seekBar.setProgress(0);
                            }
                            // A stop resets the time label to 0:00 and shows the play button in
                            // place of pause.
                            Radio163945.this.setTimeText("0:00");
                            Radio163945.this.updatePlayPauseButtons(false);
                            // Stopped, Preparing and Playing all stop the blink and leave the
                            // label visible. Only Paused starts the blink.
                            if (!(Radio163945.this.blinkRunner == null || Radio163945.this.timeCurrentView == null)) {
                                Radio163945.this.blinkRunner.stop();
                                Radio163945.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it shows something other than the
                            // no_track text, so the no_track text stays visible after a stop.
                            if (Radio163945.this.statusText != null && !Radio163945.this.statusText.equals(Radio163945.this.getString(R.string.no_track))) {
                                Radio163945.this.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing shows the service's title for the new track and already
                            // switches to the pause button, while the seek bar and the time start
                            // again at zero.
                            if (Radio163945.this.audioService != null) {
                                Radio163945.this.setTrackTitle(Radio163945.this.audioService.getTrackTitle());
                            }
                            Radio163945.this.updatePlayPauseButtons(true);
                            if (!(Radio163945.this.blinkRunner == null || Radio163945.this.timeCurrentView == null)) {
                                Radio163945.this.blinkRunner.stop();
                                Radio163945.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio163945.this.seekBar != null) {
                                Radio163945.this.seekBar.setProgress(0);
                            }
                            Radio163945.this.setTimeText("0:00");
                            break;
                        case Playing:
                            // Playing goes through updateNowPlayingUi, which sets the time and
                            // restarts the once-a-second progress updater, before the buttons are
                            // switched.
                            Radio163945.this.updateNowPlayingUi();
                            Radio163945.this.updatePlayPauseButtons(true);
                            if (!(Radio163945.this.blinkRunner == null || Radio163945.this.timeCurrentView == null)) {
                                Radio163945.this.blinkRunner.stop();
                                Radio163945.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Radio163945.this.updatePlayPauseButtons(false);
                            // Paused leaves the time at the point where playback stopped and
                            // starts blinkRunner, whose runnable keeps toggling the label's
                            // visibility until a later state stops it.
                            if (Radio163945.this.blinkRunner != null) {
                                Radio163945.this.blinkRunner.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // After every state change the whole list is rebound, so each row is drawn
                    // again from the current playback state.
                    RecyclerView.Adapter adapter = Radio163945.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED carries the position in SEEK_POSITION. The same value feeds
                    // the seek bar and the formatted time label, and without a seek bar only the
                    // label changes.
                    if (Radio163945.this.seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
                        Radio163945.this.seekBar.setProgress(seekPos);
                        Radio163945.this.setTimeText(TimeFormatter.format(seekPos));
                        return;
                    }
                    Radio163945.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0)));
                } else if ("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.NOW_PLAYING_TEXT");
                    // A missing or empty now-playing text is shown as the no_track string.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Radio163945.this.getString(R.string.no_track);
                    } else if (!(Radio163945.this.audioService == null || Radio163945.this.audioService.getPlaybackState() != PlaybackState.Stopped || Radio163945.this.statusText == null || Radio163945.this.statusText.equals(Radio163945.this.getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                    Radio163945.this.setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev241078.app571636.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch; TRACK_CHANGED is received but needs no
                    // action. The error message takes the title's place, and only when the extra
                    // is present.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        Radio163945.this.setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache record of each playlist track in line with the files on disk and with the
     * player's state, off the main thread. It returns whether any record changed, so that
     * onPostExecute can redraw the list. The activity field has to be set before execute, because
     * doInBackground reaches the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio163945 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Stays false unless a cache record is changed, and becomes the task's result.
            boolean updateNeeded = false;
            // Without both a playlist and a bound cache service, nothing is checked and the result
            // is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // Both policies are read once per run, so a change made while the loop runs only
                // takes effect on the next run.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean canDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Tracks are compared with the player's current item only if the player is on
                    // this same playlist. Otherwise they are compared with AudioItem.empty(), so
                    // that no track counts as the current one.
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playlistIsPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked before each track, so a cancel(true) from onStop ends
                    // the loop between two tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            boolean currentTrackPlaying = trackItem.isSameAs(currentTrack);
                            // Only tracks that already have a cache record are reconciled here.
                            // Tracks without one are still handled by the playing-state step
                            // further down.
                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                // A record marked as cached keeps that flag only when caching is
                                // enabled, the record's file name is non-empty and the file exists
                                // at getFilePath; otherwise the flag is cleared. Example: with
                                // caching disabled, every cached flag is cleared even if the file
                                // is still on disk.
                                if (cacheItem.cached) {
                                    boolean keepCache;
                                    if (cacheEnabled) {
                                        keepCache = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    } else {
                                        keepCache = false;
                                    }
                                    if (!keepCache) {
                                        activity.audioCacheService.setItemFlag(trackUrl, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean keepCache;
                                    if (cacheEnabled) {
                                        keepCache = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    } else {
                                        keepCache = false;
                                    }
                                    if (keepCache) {
                                        activity.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackUrl, CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (canDownload && cacheState == CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playlistIsPlaying || !currentTrackPlaying)) {
                                    // A record still marked PLAYING or STREAMING is moved to
                                    // STOPPED unless its track is the player's current item on
                                    // this playlist.
                                    activity.audioCacheService.setItemState(trackUrl, CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // The current track's record then follows the player: STREAMING or
                            // PLAYING (chosen by isStreaming) while it plays, PAUSED while it is
                            // paused, and unchanged otherwise. This step runs whether or not
                            // hasItem found a record for the URL.
                            if (playlistIsPlaying && currentTrackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemState(trackUrl, activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                    updateNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(trackUrl, CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the cached-flag and DOWNLOADED checks run. No
                    // downloads start and no playing states change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached) {
                                    boolean keepCache;
                                    if (cacheEnabled) {
                                        keepCache = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    } else {
                                        keepCache = false;
                                    }
                                    if (!keepCache) {
                                        activity.audioCacheService.setItemFlag(trackUrl, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean keepCache;
                                    if (cacheEnabled) {
                                        keepCache = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    } else {
                                        keepCache = false;
                                    }
                                    if (keepCache) {
                                        activity.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackUrl, CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updateNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only after a run that finished without being cancelled and
            // changed at least one record.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the replies of Radio163945_PlaylistManager. A loaded or expanded playlist replaces
     * this.playlist, takes the saved repeat and shuffle modes, and is given to the player when the
     * player has no playlist or already holds this one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean playerReferencesPlaylist;
            Playlist playlist;
            if ("com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced below: the player counts as using this
                // playlist when it has none, or when its playlist isSameAs the old one. With no
                // service bound the answer is false.
                if (Radio163945.this.audioService == null || (Radio163945.this.audioService.getPlaylist() != null && !Radio163945.this.audioService.getPlaylist().isSameAs(Radio163945.this.playlist))) {
                    playerReferencesPlaylist = false;
                } else {
                    playerReferencesPlaylist = true;
                }
                // The modes are read before the loaded playlist is assigned, because
                // getShuffleMode falls back to this.playlist when no order has been saved.
                RepeatMode currentRepeatMode = Radio163945.this.getRepeatMode();
                PlaybackOrder currentShuffleMode = Radio163945.this.getShuffleMode();
                playlist = Radio163945_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio163945.this.playlist = playlist;
                    // Repeat comes from getRepeatMode, and shuffle from getShuffleMode.
                    Radio163945.this.playlist.repeatMode = currentRepeatMode;
                    Radio163945.this.playlist.playbackOrder = currentShuffleMode;
                    // applyLoadedPlaylist keeps the player's current track selected in the new
                    // playlist. refreshList then rebinds the adapter, and savePlaylist writes the
                    // loaded playlist back through the manager.
                    Radio163945.this.applyLoadedPlaylist(Radio163945.this.playlist);
                    Radio163945.this.refreshList();
                    Radio163945.this.savePlaylist();
                    if (playerReferencesPlaylist) {
                        Radio163945.this.audioService.setPlaylist(Radio163945.this.playlist);
                        Radio163945.this.audioService.playerType = 3;
                    }
                    Radio163945.this.updateNowPlayingUi();
                    // A player paused on this playlist starts the blink after the UI has been
                    // refreshed.
                    if (!(Radio163945.this.audioService == null || !Radio163945.this.isPlayingThisPlaylist() || Radio163945.this.audioService.getPlaybackState() != PlaybackState.Paused || Radio163945.this.blinkRunner == null)) {
                        Radio163945.this.blinkRunner.start();
                    }
                }
            } else if ("com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it from resources.
                // The PLAYLIST_EXPANDED broadcast then brings the result back to this receiver.
                Radio163945.this.expandPlaylist();
            } else if ("com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio163945.this.audioService == null || (Radio163945.this.audioService.getPlaylist() != null && !Radio163945.this.audioService.getPlaylist().isSameAs(Radio163945.this.playlist))) {
                    playerReferencesPlaylist = false;
                } else {
                    playerReferencesPlaylist = true;
                }
                RepeatMode currentRepeatMode = Radio163945.this.getRepeatMode();
                PlaybackOrder currentShuffleMode = Radio163945.this.getShuffleMode();
                // Same steps as after a load, except that nothing is saved from here:
                // expandPlaylist already asked the manager to save once it has expanded.
                playlist = Radio163945_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio163945.this.playlist = playlist;
                    Radio163945.this.playlist.repeatMode = currentRepeatMode;
                    Radio163945.this.playlist.playbackOrder = currentShuffleMode;
                    Radio163945.this.applyLoadedPlaylist(Radio163945.this.playlist);
                    Radio163945.this.refreshList();
                    if (playerReferencesPlaylist) {
                        Radio163945.this.audioService.setPlaylist(Radio163945.this.playlist);
                        Radio163945.this.audioService.playerType = 3;
                    }
                }
                // The refresh progress that expandPlaylist started is hidden whether or not a
                // playlist came back.
                Radio163945.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR, only an ERROR_EXPANDING status hides
                // the refresh progress, and the status extra must name a PlaylistStatus constant.
                String sStatus = intent.getStringExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    switch (PlaylistStatus.valueOf(sStatus)) {
                        case ERROR_EXPANDING:
                            Radio163945.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app571636.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * One checker shared by every instance. isParentReachable asks it about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private boolean alarmAllowed;
    private final Handler handler;
    /**
     * Phase of the blink. The blink runnable shows the time label while this is true and hides it
     * otherwise, then flips the flag, so each run toggles the label.
     */
    private boolean labelVisible;
    /**
     * Display rotation taken at the end of onCreate.
     */
    private int lastRotation;
    /**
     * Posted every second while the player is playing, to move the seek bar and the time label. It
     * posts itself again only while the service still reports playing.
     */
    private Runnable progressUpdater;
    /**
     * True from a bindService call until onStop. Together with serviceBound it stops onStart from
     * binding twice, and it tells onStop that unbindService is due.
     */
    private boolean serviceBinding;
    /**
     * Resolved once in onCreate through AppInfo. Share actions use it to name the app when there
     * is no track text.
     */
    int appNameResId;
    private BlinkTimer blinkRunner;
    private AudioService audioService;
    /**
     * Set by playerConnection when the service connects, and cleared on disconnect and in onStop.
     */
    private boolean serviceBound;
    /**
     * These three flags and shareAllowed control both the entries onCreateTrackMenu adds and the
     * actions onContextItemSelected performs. Only sharing starts out enabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean shareAllowed;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction;
    /**
     * Tint for the control icons and texts. applyThemeColor sets it from a swatch or from the
     * toolbar theme.
     */
    private int accentColor;
    private int themedAccentColor;
    /**
     * The playlist this screen shows. playerConnection can replace it with the service's own
     * instance, after which the activity and the player share one object.
     */
    private Playlist playlist;
    /**
     * Keeps a request for refresh progress made before the options menu exists.
     * onCreateOptionsMenu acts on it once it has found the refresh item.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. Only an expandable playlist sets it, and it
     * is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Whether the track arrays describe a playlist the manager can expand. It decides between
     * loading from file and building from resources, and whether onStop and onRestart talk to the
     * manager.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode;
    private TextView timeCurrentView;
    /**
     * Request to start track 0 once both a playlist and a service exist. playerConnection or
     * refreshList clears it when acting on it.
     */
    private boolean playFirstOnConnect;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Index from the launch intent's AutoPlayTrack extra, or -1. It is used up by whichever of
     * playerConnection and refreshList first has both a playlist and a bound service.
     */
    private int autoPlayTrack;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with no_track
     * to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
     * dialog, the system prompt or the settings screen is open. Both go back to -1 when the flow
     * finishes or is declined.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * A single Toast, created on first use and reused by showToast for each message.
     */
    private Toast statusToast;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * A running cache sync, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi pendingRequest;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Content view of the track info dialog. onCreateDialog(2) inflates it and onPrepareDialog
     * fills it.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset shown by the track info dialog. onSaveInstanceState saves all of
     * them and onCreate restores them, so the dialog keeps its content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL checked by isNewBadHtml. A live item with this URI skips the LiveInfoTask lookup and
     * gets empty metadata. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Item whose information is being looked up. It is set before showDialog(3), saved as
     * GettingTrackInfo, and cleared when the lookup answers or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should be showing. Its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private int toolbarSwatchColor;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * A value of -1 marks "unset" for appNameResId, the pending request fields, lastRotation and
     * autoPlayTrack.
     */
    public Radio163945() {
        this.appNameResId = -1;
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        // Replaced in every onStart by the player type saved in PodcastPreferences.
        this.streamMode = PlayerType.STREAM;
        this.statusToast = null;
        // applyThemeColor replaces both accent values during onCreate, so these starting values
        // only matter before that.
        this.accentColor = -536870913;
        this.themedAccentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        // Sharing is allowed and its toolbar item shown by default; ringtone, notification and
        // alarm entries start disabled.
        this.shareAllowed = true;
        this.showShareAction = true;
        this.labelVisible = false;
        // The handler is created while the activity is constructed on the main thread, so the
        // runnables posted to it by showTrackInfo and onPrepareDialog run on that thread.
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Binding callback for AudioService. It stores the service, refreshes the now-playing UI,
        // restarts the blink for a player paused on this playlist, then reconciles the two
        // playlists and carries out any pending auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Playlist servicePlaylist;
                PlaylistAdapter playlistAdapter;
                // The binder is a ServiceBinder that holds the service in serviceRef. The code
                // below checks for a null service before using it.
                Radio163945.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Radio163945.this.serviceBound = true;
                Radio163945.this.updateNowPlayingUi();
                if (Radio163945.this.audioService != null && Radio163945.this.isPlayingThisPlaylist() && Radio163945.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (Radio163945.this.blinkRunner != null) {
                        Radio163945.this.blinkRunner.start();
                    }
                }
                if (Radio163945.this.playlist != null && Radio163945.this.audioService != null) {
                    servicePlaylist = Radio163945.this.audioService.getPlaylist();
                    // A player with no playlist, or an empty one, is given this screen's playlist
                    // and marked as not pending.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio163945.this.audioService.setPlaylist(Radio163945.this.playlist);
                        Radio163945.this.audioService.playerType = 3;
                        Radio163945.this.audioService.setPending(false);
                    } else if (Radio163945.this.playlist.isSameAs(servicePlaylist)) {
                        // When the player already holds an equivalent playlist, the activity takes
                        // over the player's instance, so current index and state are shared, and
                        // points the adapter at it as well.
                        Radio163945.this.playlist = servicePlaylist;
                        Radio163945.this.audioService.playerType = 3;
                        Radio163945.this.audioService.setPending(false);
                        playlistAdapter = (PlaylistAdapter) Radio163945.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track requested through the "AutoPlayTrack" intent extra wins over
                    // playFirstOnConnect. Both are consumed, so a later reconnect does not restart
                    // playback. This block only runs once a playlist exists; otherwise refreshList
                    // handles the pending request after the playlist loads. As in refreshList, it
                    // plays only when the service is stopped, or paused on another playlist.
                    boolean canAutoPlay = Radio163945.this.audioService.isStopped() || (Radio163945.this.audioService.isPaused() && !Radio163945.this.playlist.isSameAs(Radio163945.this.audioService.getPlaylist()));
                    if (Radio163945.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio163945.this.playTrackAt(Radio163945.this.autoPlayTrack);
                        }
                        Radio163945.this.autoPlayTrack = -1;
                        Radio163945.this.playFirstOnConnect = false;
                    } else if (Radio163945.this.playFirstOnConnect) {
                        if (canAutoPlay) {
                            Radio163945.this.playTrackAt(0);
                        }
                        Radio163945.this.playFirstOnConnect = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio163945.this.serviceBound = false;
            }
        };
        // Binding callback for AudioCacheService. Each connect selects audio_cache.dat and then
        // asks the service to merge and delete Radio163945_cache.dat; a disconnect clears
        // cacheBound and pendingRequest.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Radio163945.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Radio163945.this.cacheBound = true;
                Radio163945.this.audioCacheService.selectCache("audio_cache.dat");
                Radio163945.this.audioCacheService.mergeAndDelete("Radio163945_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio163945.this.cacheBound = false;
                Radio163945.this.pendingRequest = null;
            }
        };
        // Each time BlinkTimer runs it, this runnable toggles the time label. Code that stops the
        // timer sets the label back to VISIBLE, since the last toggle may have left it hidden.
        this.blinkRunner = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio163945.this.timeCurrentView != null) {
                    if (Radio163945.this.labelVisible) {
                        Radio163945.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Radio163945.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Radio163945.this.labelVisible = !Radio163945.this.labelVisible;
                }
            }
        });
        // Reads the player position on each run. A position of -1 shows 0:00, and the -1 is still
        // written to the seek bar as it is.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio163945.this.audioService != null) {
                    int position;
                    if (Radio163945.this.seekBar != null) {
                        position = Radio163945.this.audioService.getPosition();
                        if (position != -1) {
                            Radio163945.this.seekBar.setProgress(position);
                            Radio163945.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio163945.this.seekBar.setProgress(position);
                            Radio163945.this.setTimeText("0:00");
                        }
                        // Posting again only while playing ends the updates on pause or stop;
                        // updateNowPlayingUi starts them again.
                        if (Radio163945.this.audioService.isPlaying()) {
                            Radio163945.this.seekBar.postDelayed(Radio163945.this.progressUpdater, 1000);
                            return;
                        }
                        return;
                    }
                    // Without a seek bar only the label is updated, and the next run is posted on
                    // the label.
                    position = Radio163945.this.audioService.getPosition();
                    if (position != -1) {
                        Radio163945.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio163945.this.setTimeText("0:00");
                    }
                    if (Radio163945.this.audioService.isPlaying()) {
                        Radio163945.this.timeCurrentView.postDelayed(Radio163945.this.progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Example: title "Song", subtitle "Band", no album, year
     * "1999" gives "Song (Band, 1999)". A title with no details stays "Song". When item.hasUri()
     * is true, the URL is appended after a space. With no title, the bare URL is used. A null item
     * gives an empty label. A non-empty label is then placed into the listening_to string; an
     * empty one gives "", so callers apply their fallback.
     */
    private String buildListeningText(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String subtitle = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go inside parentheses, joined by ", ", in the order artist, album, year.
                // Example: no artist, album "Live" and year "2001" give "Song (Live, 2001)".
                if (hasSubtitle || hasAlbum || hasYear) {
                    label = title + " (";
                    if (hasSubtitle) {
                        label = label + subtitle;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    label = label + ")";
                } else {
                    label = title;
                }
                if (item.hasUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Storage step of the set-sound flow. The request code (1, 2 or 3) and track index are stored
     * first, because the rationale dialog and the system prompt answer later, and
     * onRequestPermissionsResult reads pendingTrackIndex. If the permission is already granted,
     * the sound is set right away and the stored values are cleared.
     */
    private void requestStorageThenSetSound(final int permissionRequest, final int trackIndex) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system asks for it. Otherwise the
            // permission is requested straight away with the request code, which
            // onRequestPermissionsResult maps back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive
                            // button goes on to the system request, and it reuses the parked code
                            // so that onRequestPermissionsResult can map the answer back.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The negative button, any other button and cancelling the dialog
                                // all clear the stored request, so no later result can act on it.
                                Radio163945.this.pendingPermissionRequest = -1;
                                Radio163945.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio163945.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio163945.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio163945.this.pendingPermissionRequest = -1;
                                Radio163945.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio163945.this.pendingPermissionRequest = -1;
                        Radio163945.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
            return;
        }
        // Request code to ringtone type: 1 ringtone, 2 notification, 3 alarm. Any other code sets
        // nothing but still clears the stored request.
        switch (permissionRequest) {
            case 1:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Radio163945_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate passes 0 while the info dialog is up and one day otherwise;
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.action.LOAD", null, this, Radio163945_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163945_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the result of a lookup. The task and item are dropped at once. The rest runs on the
     * handler: it removes the progress dialog (3), fills the info fields and shows the info dialog
     * (2), whose views onPrepareDialog then sets from those fields.
     */
    void showTrackInfo(final AudioItem item, final AudioInfo metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String info = "";
                    Radio163945.this.removeDialog(3);
                    // No metadata, or the AudioInfo.empty() instance itself, gives a dialog with
                    // only the title and description. The comparison is by identity, not equals.
                    if (metadata == null || metadata == AudioInfo.empty()) {
                        Radio163945.this.trackInfoTitle = item.title;
                        info = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        // A song title from the metadata goes below the item title after a blank
                        // line. Example: item "Radio X" with song "Tune" gives "Radio X", two line
                        // separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            Radio163945.this.trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            Radio163945.this.trackInfoTitle = item.title;
                        }
                        // An online value other than 0 shows as online. The stream lines are joined
                        // with the system line separator.
                        info = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep + getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    Radio163945.this.trackInfoShoutcast = info;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for a stream.
                    Radio163945.this.trackInfoArtist = "";
                    Radio163945.this.trackInfoAlbum = "";
                    Radio163945.this.trackInfoYear = "";
                    Radio163945.this.trackInfoDescription = item.description;
                    Radio163945.this.trackInfoScrollY = 0;
                    Radio163945.this.showingTrackInfo = true;
                    Radio163945.this.showDialog(2);
                    Radio163945.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Blanks the info dialog's fields and scroll position, so nothing from the track shown before
     * is left when a new one is filled in.
     */
    void clearTrackInfo() {
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
        this.trackInfoScrollY = 0;
    }

    /**
     * onPrepareDialog fills the info dialog's texts; an info view built before is scrolled here to
     * the new track's position.
     */
    void updateTrackInfoViews() {
        if (this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, this.trackInfoScrollY);
            }
        }
    }

    /**
     * The lookup has answered: its task and item are dropped, as in showTrackInfo, so a saved state
     * does not restart it.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Gives a newly loaded playlist to the player, keeps the player's track selected in it and
     * copies the player's playback state into it. Without a bound service or a loaded playlist,
     * nothing happens.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the player's playlist is not the one this screen holds, the new playlist is
                // aligned only if it isSameAs the player's. For a different playlist the method
                // returns without giving it to the player.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the newly loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's index is kept if its own playlist still has the current item at
                    // that index, and the same index is then used in the loaded list. Otherwise
                    // the item is searched in the loaded list, first with indexOf and then by URI.
                    // If neither finds it, the index is -1, isValidIndex rejects it, and the
                    // loaded playlist keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the player has a playlist, including when that
                // playlist is equal to this screen's.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The loaded playlist also goes to a player that had no playlist.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * WRITE_SETTINGS only needs a runtime check from API 23 on, so older devices count as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which is set before
     * the service starts. The intent only carries the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.action.SAVE", null, this, Radio163945_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163945_playlist.json");
        Radio163945_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Sets the order on this screen's playlist and on the player's, which may be a separate
     * object, and saves it as PLAYLIST_MODE for getShuffleMode. A toast appears only for non-empty
     * text; the menu callers pass null to skip it.
     */
    private void setPlaybackOrder(PlaybackOrder order, String text) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.playbackOrder = order;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Same steps for repeat: the player is told through setRepeatMode, the playlist field is set,
     * REPEAT_MODE is saved for getRepeatMode, and a non-empty message is shown as a toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Closing the
     * dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when the caller reports playing and the player is on this
     * playlist; every other case shows play. Each button is looked up the first time it is needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream's information is fetched.
     */
    private boolean isNewBadHtml(String url) {
        if (url == null || url.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Null or empty messages are ignored. Others replace the text of the single reused toast and
     * show it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * Stores the request and asks the user to grant WRITE_SETTINGS in the system settings. OK
     * opens the settings screen with request code 50, and onActivityResult continues with the
     * storage step if the grant was made.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, final int trackIndex) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio163945.this.pendingPermissionRequest = -1;
                        Radio163945.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data URI names this app's package, so the settings screen opens the
                        // toggle for this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app571636"));
                        Radio163945.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio163945.this.pendingPermissionRequest = -1;
                        Radio163945.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio163945.this.pendingPermissionRequest = -1;
                Radio163945.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks up the label on first use. The blink, the progress updater and onStop all work on this
     * same field.
     */
    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * -1 means no color was given. The accent then comes from the text color of the toolbar theme
     * when that attribute resolves, and otherwise keeps its previous value. A secondary color is
     * then derived from the final accent, the play, pause and stop icons are tinted with SRC_IN,
     * and the title and time texts take the accent color.
     */
    private void applyThemeColor(int themeValue) {
        int theme;
        if (themeValue == -1) {
            theme = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeValue = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, theme));
                this.accentColor = themeValue;
            }
        } else {
            this.accentColor = themeValue;
        }
        this.themedAccentColor = this.accentColor;
        theme = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.themedAccentColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, theme), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * trackIndex is a playlist index and ringtoneType is 1, 2 or 4. The checks run in order:
     * mounted storage, a playlist, a valid index, not a live stream, and telephony for type 1.
     * Each failure shows its own toast. On success, the item, the playlist folder and the type go
     * to SetRingtoneService.
     */
    private void setAudioAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Reached when the device has telephony or the type is not a ringtone.
                        // Notification and alarm sounds can be set on any device.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The text is kept in statusText even when the view is missing, so the saved state and the
     * no_track checks follow what was last asked for.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Selects position in this playlist, then plays the adapter's item there through the service.
     * If the adapter has no item at that position or no service is bound, nothing is sent,
     * although the playlist index has already moved.
     */
    private void playTrackAt(int position) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the title view makes the next updateNowPlayingUi fetch it again and set the
            // service's title, since that method sets the title only while this field is null.
            this.trackTitleView = null;
            // If the service is not bound, it is bound with the play intent, and playerConnection
            // then refreshes the UI in place of the direct call below.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Only the ringtone, notification and alarm types
     * used by setAudioAsSound are accepted.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int stringRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringRes);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. An unexpanded playlist with
     * the asset folder, AUTOMATIC expansion, the saved shuffle and repeat modes and the class name
     * as id goes into the manager's static slot first. The intent names the four arrays by
     * resource id and asks for a save afterwards. The result returns as PLAYLIST_EXPANDED, and the
     * toolbar progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio163945_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.assetFolder = "Radio163945/radio_playlist_3";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Radio163945_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID", R.array.Radio163945_track_files);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio163945_track_titles);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio163945_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio163945_track_types);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163945_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. A pending auto-play starts only when the service is stopped, or
     * paused on another playlist; the pending index is consumed either way.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio163945));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // The saved top row is restored after each rebind, so a reloaded playlist opens at the
            // place the user left.
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = false;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.playFirstOnConnect) {
                    boolean samePlaylist;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = false;
                    }
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                this.playFirstOnConnect = false;
            }
        }
    }

    /**
     * Preferences shared under the AudioActivity name, where shuffle and repeat choices are
     * stored. These are separate from this activity's own preferences, which hold the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app571636.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of resolution: the saved PLAYLIST_MODE first, then this playlist's order, then the
     * player's, then SEQUENTIAL. A saved value must be the name of a PlaybackOrder constant.
     */
    private PlaybackOrder getShuffleMode() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        PlaybackOrder mode = savedOrder != null ? PlaybackOrder.valueOf(savedOrder) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaybackOrder();
            } else {
                mode = PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Gives OFF when REPEAT_MODE was never saved. Unlike the shuffle mode, it never falls back to
     * the playlist or the player.
     */
    private RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Scrolls to the first fully visible row that saveListPosition stored, or to the top when
     * nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int currentTop = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(currentTop);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0, together with the
     * playlist's state name and current index, in this activity's own preferences. It runs from
     * onPause and before a refresh.
     */
    private void saveListPosition() {
        SharedPreferences.Editor editor = null;
        if (this.layoutManager != null) {
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
            }
            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The check used by the receivers and controls: true only with a bound service whose playlist
     * isSameAs this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a phone type of
     * PHONE_TYPE_NONE reports that there is none.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }
        return telephony;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED. Storage mounted read-only reports a different state
     * and fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before onCreateOptionsMenu
     * has found the item, the request is only kept in progressWhenReady.
     */
    private void showRefreshProgress() {
        this.progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh item, if there is one, and clears any request that was waiting for the
     * menu.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Brings title, time and buttons in line with the player, and only while it is playing this
     * playlist. An active player shows its position (0:00 for -1) and, while playing, has
     * progressUpdater restarted; removing callbacks first keeps only one update chain running. An
     * inactive player shows 0:00.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                // The title is set only while no title view is held. playTrackAt and onStop drop
                // the view, so the next call here sets the service's title.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                int position = this.audioService.getPosition();
                String format = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(format);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * A tap on a row plays that row. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action and its item id
     * carries the row position, which onContextItemSelected reads back. Track info is offered only
     * for a non-null item; the sound and share entries depend on the allow flags, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio163945_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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

    /**
     * Asks the shared ParentChecker about the "material" parent for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsPermission. If the
     * grant now holds and a request is still stored, the flow continues with the storage step; if
     * not, the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    requestStorageThenSetSound(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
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
            Intent intent;
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play first gives the current playlist to the player, then starts at the
                    // playlist's current index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the player only while it plays this playlist.
                // Otherwise they only move this playlist's selection and redraw the list, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle switches between SEQUENTIAL and SHUFFLE starting from the resolved mode,
                // which also covers the fallbacks when nothing is saved.
                if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id carries the playlist position and the group id carries the action, as set in
     * onCreateTrackMenu (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info). An item id
     * of -1 is not a track and goes to the superclass. Branches that break fall through to the
     * shared startService below; branches that return true send nothing from there.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        String sMessage;
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // The write-settings check comes first. The storage request runs only once
                        // that grant holds, either right here or later from onActivityResult.
                        requestStorageThenSetSound(1, position);
                        break;
                    }
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                    break;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // When buildListeningText gives an empty string, the share text falls
                            // back to listening_to with the app's name.
                            sMessage = buildListeningText(audioItem);
                            if (sMessage.length() == 0) {
                                sMessage = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", sMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // trackInfoItem has to be set before showDialog(3), because
                        // onPrepareDialog(3) reads it to choose and start the lookup task.
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                        break;
                    }
                }
                return true;
            // Downloads a track and plays it afterwards. The cache service receives a
            // PendingIntent that starts AudioService with this track index, the playlist id, the
            // manager's action prefix and a nested PendingIntent that reloads the playlist file.
            case 11:
                if (this.playlist != null) {
                    AudioItem oItem = this.playlist.getItem(position);
                    if (!(oItem == null || !oItem.isDownloadable() || oItem.type.isLive())) {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntent matching ignores extras, so a shared code with an equal
                        // intent would return an earlier PendingIntent with stale extras.
                        int iRequestCode = RequestCodes.next();
                        final Playlist oPlaylist = this.playlist;
                        final String oTitle = oItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app571636.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                        if (oPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_ID", oPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_MANAGER_PREFIX", Radio163945_PlaylistManager.getActionPrefix());
                        if (!(oTitle == null || oTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev241078.app571636.extra.TITLE", oTitle);
                        }
                        Intent loadIntent = Radio163945_PlaylistManager.createLoadIntent(this, "Radio163945_playlist.json");
                        // The load intent gets its own request code as well, different from the
                        // one drawn for the play intent.
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, iRequestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service takes the download directly. Otherwise an
                            // intent asks AudioCacheService to download with autoplay and carries
                            // the same PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithOptions(oItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", oItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive())) {
                        // Download without playing. When the cache service is not bound, the
                        // intent built here is sent by the shared startService below.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", false);
                            break;
                        }
                        this.audioCacheService.downloadFile(audioItem.uri);
                        break;
                    }
                }
                return true;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                }
                return true;
            // Groups 14 and 15 both play the row at position.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when the service plays this playlist and the position
                // is its current track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setPending(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setPending(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                }
                break;
            case 18:
                // Resets the row's saved progress to 0. For the row the player is on, playback is
                // stopped first; for any other row, only the cache progress is reset, and only
                // when the cache service is bound.
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean updateNeeded = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        updateNeeded = true;
                        this.audioService.playerType = 3;
                        this.audioService.setPending(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                        }
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                        updateNeeded = true;
                    }
                    if (updateNeeded) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached file, directly through a bound cache service or through a
                // DELETE intent sent below.
                if (this.playlist != null) {
                    AudioItem oItem = this.playlist.getItem(position);
                    if (oItem != null) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", oItem.uri);
                            break;
                        }
                        this.audioCacheService.deleteCachedFile(oItem.uri);
                        break;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        if (intent != null) {
            startService(intent);
        }
        return true;
    }

    /**
     * Sets up the views and decides where the playlist comes from. If the manager is already
     * loading or expanding, the activity waits for its broadcast. Otherwise an expandable playlist
     * is loaded from file, and a fixed one is built from resources at once. The services are bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isInfoUp;
        Intent intent;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio163945_activity_title);
        // The control bar comes from a ViewStub whose layout is chosen here, before it is
        // inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id. A null inflate
            // result hides the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view, since it is used here without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameRes(this);
        }
        // On recreation, the info dialog texts, the title and the refresh flags come back from the
        // bundle. A lookup that was still running (GettingTrackInfo) also counts as the dialog
        // being up.
        if (savedInstanceState != null) {
            isInfoUp = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isInfoUp;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                isInfoUp = true;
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
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isInfoUp = false;
        }
        intent = getIntent();
        if (intent != null) {
            // A launch intent can ask for a track to auto-play with the AutoPlayTrack extra; -1
            // means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnConnect = false;
        // While the manager is busy, its broadcast will deliver the playlist. On a fresh start the
        // expandable flag is computed here, and progress is shown if an expansion is running.
        if (Radio163945_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio163945_track_types, R.array.Radio163945_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio163945_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            long maxAge;
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio163945_track_types, R.array.Radio163945_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // With the info dialog up, the load passes 0 as the max age; otherwise it passes
                // one day.
                if (this.showingTrackInfo || isInfoUp) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built straight from the resource arrays,
                // without going through the manager, and shown at once. No service is bound yet,
                // so refreshList leaves a pending auto-play for playerConnection.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.assetFolder = "Radio163945/radio_playlist_3";
                builder = builder.withResources(this, R.array.Radio163945_track_files, R.array.Radio163945_track_titles, R.array.Radio163945_track_descriptions, R.array.Radio163945_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        // The hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window service is the WindowManager, and the rotation read from its default display
        // is kept in lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the accent from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info dialog wrapped around trackInfoView,
     * and 3 is an indeterminate progress dialog shown during a lookup. Their content is set in
     * onPrepareDialog, which runs each time a dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog clears showingTrackInfo, so the dialog is not
                        // restored after recreation.
                        Radio163945.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio163945.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // the dialog, so the next showDialog(3) creates and prepares a new one.
                        if (Radio163945.this.trackInfoTask != null) {
                            Radio163945.this.trackInfoTask.cancel(true);
                            Radio163945.this.trackInfoTask = null;
                            Radio163945.this.trackInfoItem = null;
                            Radio163945.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item is kept only when refreshNeeded is set. Holding it in refreshMenuItem lets
     * showRefreshProgress and hideRefreshProgress expand its action view, and a progress request
     * made earlier is carried out now. The superclass overload receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Cancels any running lookup and drops the service reference; unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a playlist. Without one they are not handled here and go
                // to the superclass.
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String message = "";
                String sMessage;
                // Sharing prefers the active player's title and URI, then the playlist's current
                // item, and with neither it names the app. Example: title "News" and a current
                // item with a URI give the listening_to text for News, a space, then the URI; a
                // no_track title leaves only the URI.
                if (this.audioService != null && this.audioService.isActive()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        sMessage = message;
                        if (sMessage.length() > 0) {
                            sMessage = sMessage + " ";
                        }
                        message = sMessage + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(this.playlist.getCurrentItem());
                }
                sMessage = message;
                if (sMessage.length() == 0) {
                    sMessage = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", sMessage);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items save the order without a toast. handled stays false, so they
                // are also passed to the superclass.
                setPlaybackOrder(PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(PlaybackOrder.SHUFFLE, null);
                break;
            // The stop item counts as handled even when no service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream info, description) shows its
     * heading, divider and text only when its text is non-empty. The sections are set
     * independently, and the method returns after the description section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title.setText(R.string.track_has_no_title);
                    } else {
                        title.setText(this.trackInfoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView content = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(this.trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                content = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(this.trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                content = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(this.trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream section holds the online status, listener and bitrate lines built in
                // showTrackInfo.
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(this.trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the new text has been laid
                        // out; a ScrollView clamps scrollTo to the height of its current content.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio163945.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // For dialog 3, the lookup depends on the kind of item: live streams use LiveInfoTask
            // unless their URI equals lastBadHtml, assets pass their file descriptor to
            // AssetInfoTask, and everything else passes its URI to FileInfoTask. Each task's
            // listener receives the activity and the item.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        LiveInfoTask liveTask = new LiveInfoTask(new Radio163945AudioListener(this, item));
                        this.trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A live URI equal to lastBadHtml skips the network lookup, and the dialog
                    // opens with empty metadata.
                    showTrackInfo(item, AudioInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                Radio163945TrackInfoListener listener = new Radio163945TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String sAssetPath = item.uri;
                        // Asset paths are relative to the playlist folder, or to the built-in
                        // folder when there is no playlist. Example: folder
                        // "Radio163945/radio_playlist_3" and uri "a.mp3" give
                        // "Radio163945/radio_playlist_3/a.mp3".
                        String sFolder = this.playlist != null ? this.playlist.folder : "Radio163945/radio_playlist_3";
                        if (!(sFolder == null || "".equals(sFolder))) {
                            sAssetPath = sFolder + "/" + sAssetPath;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed.
                        // The catch then shows the item's own title and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(sAssetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio163945TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(listener);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
            } else if (this.handler != null) {
                // With no item to look up, the progress dialog is replaced by a toast.
                this.handler.post(new Radio163945ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage request that requestStorageThenSetSound started. When granted, codes 1
     * to 3 set the stored track as ringtone, notification or alarm sound. The stored request is
     * cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int permissionRequest, String[] permissions, int[] grantResults) {
        switch (permissionRequest) {
            case 1:
                // grantResults can be empty when the request is interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(permissionRequest, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When a stopped activity comes back, an expandable playlist is refreshed through the manager:
     * an EXPANDED status expands again, a SAVED one reloads the file with a one-day age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus pmStatus = Radio163945_PlaylistManager.getStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pmStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and the refresh flags that onCreate reads back. The scroll
     * offset is read from the view and saved only while the info dialog is showing; otherwise no
     * offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player unless a binding is already held or under way, binds the cache service
     * every time, and registers each of the three receivers once. onStop undoes each step, so the
     * bindings and registrations come in pairs across one start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app571636.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // This call acts only if a service reference is still held from an earlier binding. A
        // fresh binding refreshes the UI through playerConnection instead.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart: stops the progress and blink updates and leaves the label visible, saves an
     * expandable playlist unless the manager is busy, cancels the cache task, unbinds both
     * services and unregisters the receivers. The title view and seek bar are dropped and looked
     * up again when next needed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (!(this.blinkRunner == null || this.timeCurrentView == null)) {
            this.blinkRunner.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        // The save is skipped while the manager is already saving or expanding, because those runs
        // write the playlist file themselves.
        if (this.playlistExpandable && !Radio163945_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The player connection is unbound only if a binding was made, since unbindService throws
        // for a connection that is not registered.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A bar color of -1 leaves the control bar's background unchanged. The accent still goes to
     * applyThemeColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchActionBarColor, int swatchAccentColor) {
        if (swatchActionBarColor != -1) {
            this.toolbarSwatchColor = swatchActionBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColor(swatchAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
