/*
 * Runs a radio player screen that lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached audio, and keeps the play, pause, title and
 * elapsed-time widgets in step with local broadcasts from those services. When the track arrays
 * are expandable, the playlist comes from Radio163953_PlaylistManager through LOAD, EXPAND and
 * SAVE intents, and the result arrives later as a PlaylistManagerReceiver broadcast; otherwise
 * onCreate builds it directly from resource arrays. onStart binds both services and registers
 * three receivers, and onStop releases each of them again, so the two methods must stay paired.
 * Long-pressing a row offers ringtone, notification and alarm sounds through a
 * settings-then-storage permission chain, sharing, and a track info dialog filled by background
 * lookup tasks. Shuffle and repeat modes live in a named preferences file, while the scroll
 * position and current track go to the activity's own preferences.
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

import com.mivorio.dev241078.app571636.AudioService.PlaybackState;
import com.mivorio.dev241078.app571636.CacheItem.CacheState;
import com.mivorio.dev241078.app571636.Playlist.AdvanceReason;
import com.mivorio.dev241078.app571636.Playlist.ExpandMode;
import com.mivorio.dev241078.app571636.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app571636.Playlist.RepeatMode;
import com.mivorio.dev241078.app571636.Playlist.PlaybackOrder;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons and for the row clicks and row context
 * menus that PlaylistAdapter reports, so refreshList passes the activity both as context and for
 * both listener roles when it creates the adapter.
 */
public class Radio163953 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the argument
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheApi metadataTask;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * A live item whose uri equals this string is not fetched again by onPrepareDialog, because
     * isNewHtml compares against it. The value survives recreation under the key "LastBad7Html",
     * which onSaveInstanceState and onCreate must spell the same way.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * showingTrackInfo and the trackInfo fields below hold the content of the track info dialog
     * (id 2). onCreate restores them from saved state, and onPrepareDialog refills a re-created
     * dialog from them after rotation. trackInfoScrollY is the dialog's vertical scroll offset in
     * pixels.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way. onContextItemSelected sets it before showDialog(3);
     * showTrackInfo, prepareTrackInfoDialog, a cancel of the progress dialog and onDestroy clear
     * it. A non-null value is saved as a parcelable, so a recreated activity knows a lookup was
     * pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Overwritten in onStart from PodcastPreferences; the intents this screen sends pass player
     * type 3 directly instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints only. applyThemeColors replaces primaryColor from the toolbar theme or a
     * toolbar swatch, and secondaryColor starts as a copy of it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested marks that bindService
     * was already called, so onStart and playTrack do not bind a second time before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are present.
     * onCreate resets it to false; refreshList and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner then. It is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Set only when the playlist is expandable; onCreateOptionsMenu removes the refresh item
     * whenever it is false.
     */
    private boolean needRefreshAction;
    /**
     * These four switches decide which entries onCreateTrackMenu adds and which groups
     * onContextItemSelected acts on; the ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInToolbar = true;
    /**
     * Next visibility the blink timer applies to the elapsed-time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * -1 means not looked up yet. onCreate fills it from AppInfo, and both share paths use it for
     * the app-name fallback text.
     */
    int appNameResId = -1;

    /**
     * Created on the thread that builds the activity, so runnables posted from lookup callbacks
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * These overrides give MivorioActivity fixed answers: no custom window colour, the screen
     * title and the type "Radio" for analytics, and the parent class names from the
     * activity_000_classes array.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio163953_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Brings the cache state of the playlist items in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity the task reads from. doInBackground dereferences it without a check, so it must
         * be assigned before execute.
         */
        Radio163953 radio;

        /**
         * Runs off the UI thread and walks every playlist item, bringing the cache service's
         * record for that item in line with its file and the player. The returned flag tells
         * onPostExecute whether the list needs repainting.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist playlist = this.radio.playlist;
            boolean repaint = false;
            if (playlist != null && this.radio.audioCacheService != null) {
                // deleteCachedFiles holds CachePolicy.isCacheEnabled(), so a cached mark or
                // DOWNLOADED state is kept only while it is true and the file exists.
                // downloadNextPendingItemInQueue lets QUEUED items start downloading.
                boolean deleteCachedFiles = CachePolicy.isCacheEnabled();
                boolean downloadNextPendingItemInQueue = CachePolicy.isAutoDownloadEnabled();
                if (this.radio.audioService != null) {
                    // playing is true only when the service holds this same playlist. Otherwise
                    // currentItem is the empty item, isCurrent stays false for every row, and no
                    // row receives a playing, streaming or paused mark.
                    boolean playing = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    AudioItem currentItem = playing ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.radio.playlist.size();
                    repaint = false;
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // walk between items rather than mid-update.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.radio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(key);
                                // Example: a cached item whose file was deleted, or any cached
                                // item while caching is off, loses its cached flag and causes a
                                // repaint.
                                if (cacheItem.cached) {
                                    if (!(deleteCachedFiles && this.radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.radio.audioCacheService.setItemFlag(key, false);
                                        repaint = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (deleteCachedFiles && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        this.radio.audioCacheService.setItemState(key, CacheState.NONE);
                                    }
                                    repaint = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued items start downloading only when they are downloadable
                                // and not live streams; starting a download does not set repaint.
                                if (downloadNextPendingItemInQueue && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    this.radio.audioCacheService.setItemState(key, CacheState.STOPPED);
                                    repaint = true;
                                }
                            }
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the player. Any other player state hits continue, which leaves the
                            // row's state and repaint unchanged.
                            if (playing && isCurrent) {
                                AudioCacheService service;
                                CacheState newState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        service = this.radio.audioCacheService;
                                        newState = CacheState.STREAMING;
                                    } else {
                                        service = this.radio.audioCacheService;
                                        newState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.radio.audioCacheService;
                                    newState = CacheState.PAUSED;
                                }
                                service.setItemState(key, newState);
                                repaint = true;
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the cached flags and DOWNLOADED states are
                    // reconciled; play-state marks are left as they are.
                    int len = this.radio.playlist.size();
                    repaint = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (this.radio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (deleteCachedFiles && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A valid cached file needs no change, so continue skips
                                        // the repaint for this item.
                                        continue;
                                    }
                                    this.radio.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (deleteCachedFiles && this.radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        this.radio.audioCacheService.setItemState(key, CacheState.NONE);
                                    }
                                }
                                repaint = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.audioCacheService;
            }
            // True when at least one record was changed. It is false when nothing changed, and
            // also when the playlist or the cache service is missing.
            return repaint;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread. A cancelled task or unchanged records leave the list alone,
            // and the adapter may still be absent before refreshList has run.
            if (!isCancelled() && result && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio163953.isCacheEnabled();
        }
    }

    /**
     * Reacts to AudioService broadcasts; onStart registers it through LocalBroadcastManager and
     * onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so playback started from a different
            // screen does not change this screen's controls.
            if (!Radio163953.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf throws when the state name is missing or unknown, so
                // STATE_CHANGED must carry a valid name. The player type extra is read, but its
                // value is not kept.
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's title and the pause button, stops any
                    // blinking, and resets the bar and time to zero before audio starts.
                    case Preparing:
                        if (Radio163953.this.audioService != null) {
                            Radio163953.this.setTrackTitle(Radio163953.this.audioService.getTrackTitle());
                        }
                        Radio163953.this.updatePlayPauseButtons(true);
                        Radio163953.this.stopTimeBlink();
                        if (Radio163953.this.seekBar != null) {
                            Radio163953.this.seekBar.setProgress(0);
                        }
                        Radio163953.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows the play button. The title is cleared
                    // unless it already shows the no-track text, which is kept.
                    case Stopped:
                        Radio163953.this.resetProgress();
                        Radio163953.this.updatePlayPauseButtons(false);
                        Radio163953.this.stopTimeBlink();
                        if (Radio163953.this.statusText != null && !Radio163953.this.statusText.equals(Radio163953.this.getString(R.string.no_track))) {
                            Radio163953.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title, time and buttons through updateNowPlaying, which
                    // also starts the one-second progress ticks.
                    case Playing:
                        Radio163953.isSeekEnabled();
                        Radio163953.isTimeDisplayEnabled();
                        Radio163953.this.updateNowPlaying();
                        Radio163953.this.updatePlayPauseButtons(true);
                        Radio163953.this.stopTimeBlink();
                        break;
                    // Paused keeps the last time on screen but makes it blink until a preparing,
                    // playing or stopped state stops the timer.
                    case Paused:
                        Radio163953.this.updatePlayPauseButtons(false);
                        Radio163953.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change repaints all rows. recyclerView is set in onCreate, before
                // onStart registers this receiver.
                RecyclerView.Adapter adapter = Radio163953.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar, the position in milliseconds goes to both the bar and the time
                // text; without one, only the text is set.
                int progress;
                if (Radio163953.this.seekBar != null) {
                    progress = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
                    Radio163953.this.seekBar.setProgress(progress);
                    Radio163953.this.setCurrentTimeText(TimeFormatter.format(progress));
                    return;
                }
                Radio163953.isTimeDisplayEnabled();
                progress = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
                Radio163953.this.setCurrentTimeText(TimeFormatter.format(progress));
            } else if ("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio163953.isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text shows the no-track string. A non-empty text
                // becomes "" when the service has stopped and the title shows something other than
                // the no-track string, so a late text does not come back after a stop.
                if (text == null || text.length() == 0) {
                    text = Radio163953.this.getString(R.string.no_track);
                } else if (!(Radio163953.this.audioService == null || Radio163953.this.audioService.getPlaybackState() != PlaybackState.Stopped || Radio163953.this.statusText == null || Radio163953.this.statusText.equals(Radio163953.this.getString(R.string.no_track)))) {
                    text = "";
                }
                Radio163953.this.setTrackTitle(text);
            } else if (!"com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev241078.app571636.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Radio163953.this.setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of LOAD, EXPAND and SAVE intents sent to Radio163953_PlaylistManager,
     * which hands the playlist over through its static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needsSync = false;
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needsSync is decided before this.playlist is replaced. The service is updated
                // only when it has no playlist or already plays this one, so playback of another
                // playlist is left alone.
                if (Radio163953.this.audioService != null) {
                    Playlist playlist = Radio163953.this.audioService.getPlaylist();
                    if (playlist == null || playlist.isSameAs(Radio163953.this.playlist)) {
                        needsSync = true;
                    }
                }
                // Repeat mode and playback order are read from preferences and overwrite what the
                // loaded file stored, so the last choice made on this screen wins.
                RepeatMode repeatMode = Radio163953.this.getRepeatMode();
                PlaybackOrder playbackOrder = Radio163953.this.getPlaybackOrder();
                Playlist loaded = Radio163953_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The loaded playlist is matched to the service's current track, shown in the
                    // list, and written back with savePlaylist.
                    Radio163953.this.playlist = loaded;
                    Radio163953.this.playlist.repeatMode = repeatMode;
                    Radio163953.this.playlist.playbackOrder = playbackOrder;
                    Radio163953.this.applyPlaylistChange(Radio163953.this.playlist);
                    Radio163953.this.refreshList();
                    Radio163953.this.savePlaylist();
                    // needsSync can only be true when audioService was non-null above, so the
                    // dereference does not fail here.
                    if (needsSync) {
                        Radio163953.this.audioService.setPlaylist(Radio163953.this.playlist);
                        Radio163953.this.audioService.playerType = 3;
                    }
                    Radio163953.isSeekEnabled();
                    Radio163953.isTimeDisplayEnabled();
                    Radio163953.this.updateNowPlaying();
                    if (Radio163953.this.audioService != null && Radio163953.this.isPlayingThisPlaylist() && Radio163953.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                        Radio163953.this.startTimeBlink();
                    }
                    Radio163953.isCacheEnabled();
                }
            } else if ("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading gives no playlist, the playlist is rebuilt from the resource
                // arrays, and that answer arrives as PLAYLIST_EXPANDED.
                Radio163953.this.expandPlaylist();
            } else if ("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // asked the manager to save after expanding.
                if (Radio163953.this.audioService != null) {
                    Playlist playlist = Radio163953.this.audioService.getPlaylist();
                    if (playlist == null || playlist.isSameAs(Radio163953.this.playlist)) {
                        needsSync = true;
                    }
                }
                RepeatMode repeatMode = Radio163953.this.getRepeatMode();
                PlaybackOrder playbackOrder = Radio163953.this.getPlaybackOrder();
                Playlist loaded = Radio163953_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio163953.this.playlist = loaded;
                    Radio163953.this.playlist.repeatMode = repeatMode;
                    Radio163953.this.playlist.playbackOrder = playbackOrder;
                    Radio163953.this.applyPlaylistChange(Radio163953.this.playlist);
                    Radio163953.this.refreshList();
                    if (needsSync) {
                        Radio163953.this.audioService.setPlaylist(Radio163953.this.playlist);
                        Radio163953.this.audioService.playerType = 3;
                    }
                    Radio163953.isCacheEnabled();
                }
                // The spinner stops whether or not a playlist came back.
                Radio163953.this.stopRefreshSpinner();
            } else if ("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Only ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist
                // started. valueOf throws on an unknown status name.
                if ("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING:
                                Radio163953.this.stopRefreshSpinner();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Bound from onStart and playTrack. On connect it publishes the service, shares the playlist
     * with it and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder carries a reference to the service. If get() returns null, audioService
            // is null and the steps below that need it are skipped.
            Radio163953.this.audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            Radio163953.this.serviceBound = true;
            Radio163953.isTimeDisplayEnabled();
            Radio163953.this.updateNowPlaying();
            if (Radio163953.this.audioService != null && Radio163953.this.isPlayingThisPlaylist() && Radio163953.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                Radio163953.this.startTimeBlink();
            }
            if (Radio163953.this.playlist != null && Radio163953.this.audioService != null) {
                Playlist newPlaylist = Radio163953.this.audioService.getPlaylist();
                // A service with no tracks receives this playlist. setPending gets
                // isCacheEnabled(), which is false for this screen.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    Radio163953.this.audioService.setPlaylist(Radio163953.this.playlist);
                    Radio163953.this.audioService.playerType = 3;
                    Radio163953.this.audioService.setPending(Radio163953.isCacheEnabled());
                } else if (Radio163953.this.playlist.isSameAs(newPlaylist)) {
                    Radio163953.this.playlist = newPlaylist;
                    Radio163953.this.audioService.playerType = 3;
                    Radio163953.this.audioService.setPending(Radio163953.isCacheEnabled());
                    Radio163953.isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio163953.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                Radio163953.isCacheEnabled();
                // A track index from the launching intent wins over autoPlayPending; either
                // request runs once and is then cleared.
                if (Radio163953.this.autoPlayTrack >= 0) {
                    Radio163953.this.playTrack(Radio163953.this.autoPlayTrack);
                    Radio163953.this.autoPlayTrack = -1;
                    Radio163953.this.autoPlayPending = false;
                } else if (Radio163953.this.autoPlayPending) {
                    Radio163953.this.playTrack(0);
                    Radio163953.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            Radio163953.this.serviceBound = false;
        }
    };
    /**
     * Bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            Radio163953.this.audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            Radio163953.this.cacheBound = true;
            // The shared cache file is selected first, and then the screen's own cache file is
            // passed to mergeAndDelete.
            Radio163953.this.audioCacheService.selectCache("audio_cache.dat");
            Radio163953.this.audioCacheService.mergeAndDelete("Radio163953_cache.dat");
            Radio163953.isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio163953.this.cacheBound = false;
            // The metadata task reference is dropped along with the connection.
            Radio163953.this.metadataTask = null;
            Radio163953.isCacheEnabled();
        }
    };
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each tick applies blinkVisible and then flips it, so the elapsed time alternates between
     * shown and hidden. startTimeBlink and stopTimeBlink drive the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio163953.this.currentTimeView != null) {
                Radio163953.this.currentTimeView.setVisibility(Radio163953.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio163953.this.blinkVisible = !Radio163953.this.blinkVisible;
            }
        }
    });
    /**
     * permissionRequestCode and pendingItemIndex remember the menu action (1 to 3) and the row
     * across the permission dialogs and the settings screen; -1 means nothing is pending.
     * autoPlayTrack is the row from the launching intent, with -1 for none.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * While the service plays, the runnable updates the time once per second and reposts itself on
     * a view. It stops reposting when playback ends, and updateNowPlaying and onStop remove
     * pending posts.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio163953.this.audioService != null) {
                int timeMillisecs;
                if (Radio163953.this.seekBar != null) {
                    timeMillisecs = Radio163953.this.audioService.getPosition();
                    // A position of -1 means none is known: the bar gets -1 and the text shows
                    // "0:00".
                    if (timeMillisecs != -1) {
                        Radio163953.this.seekBar.setProgress(timeMillisecs);
                        Radio163953.this.setCurrentTimeText(TimeFormatter.format(timeMillisecs));
                    } else {
                        Radio163953.this.seekBar.setProgress(timeMillisecs);
                        Radio163953.this.setCurrentTimeText("0:00");
                    }
                    if (Radio163953.this.audioService.isPlaying()) {
                        Radio163953.this.seekBar.postDelayed(Radio163953.this.progressRunnable, 1000);
                        return;
                    }
                    return;
                }
                // Without a seek bar the same work is done on the time text alone, and the repost
                // goes through currentTimeView.
                Radio163953.isTimeDisplayEnabled();
                timeMillisecs = Radio163953.this.audioService.getPosition();
                if (timeMillisecs != -1) {
                    Radio163953.this.setCurrentTimeText(TimeFormatter.format(timeMillisecs));
                } else {
                    Radio163953.this.setCurrentTimeText("0:00");
                }
                if (Radio163953.this.audioService.isPlaying()) {
                    Radio163953.this.currentTimeView.postDelayed(Radio163953.this.progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Last text given to setTrackTitle. It is saved in instance state, and the receivers compare
     * it with the no-track string.
     */
    private String statusText;

    // Fixed feature switches of this player screen.
    private static boolean isCacheEnabled() {
        // With this false, onServiceConnected passes false to setPending. The other switches also
        // return constants.
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Example: "Radio" lower-cased and joined with "_event" gives "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)". A remote item appends " " plus its uri. Without a title the uri is
     * used alone. A null track, or one with neither title nor uri, gives "".
     */
    private String formatNowPlaying(AudioItem track) {
        // Example with a uri: title "Song", artist "B" and uri "u" give "Song (B) u" before
        // listening_to wraps it.
        String prefix = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String text = title;
                // The parentheses appear only when album, artist or year is present. The parts
                // join with ", " in the order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // When the item has a uri, the uri is appended after a single space.
                prefix = track.hasUri() ? (text.length() > 0 ? text + " " : text) + track.uri : text;
            } else {
                String fileName = track.uri;
                if (fileName != null && fileName.length() > 0) {
                    prefix = track.uri;
                }
            }
        }
        // An empty text gives "" rather than a listening_to string with nothing in it, so callers
        // can fall back to the app name.
        return prefix.length() > 0 ? getString(R.string.listening_to, prefix) : "";
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists under
     * the cache service's path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The playlist's index is set first, so the service, which receives the same playlist object,
     * starts from that row.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The track is taken from the adapter, not the playlist; without an adapter item or a
        // service nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (!(track == null || this.audioService == null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPending(false);
            // The play action goes out through startService, so playback does not depend on the
            // binding; the track index travels as an extra.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying look the view up again and
            // fetch the new title from the service.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updateNowPlaying();
            } else {
                // When the service is not yet bound, the same play intent is used to bind, and the
                // title then updates in onServiceConnected.
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts an asynchronous rebuild of the playlist from the resource arrays; the manager answers
     * with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio163953_PlaylistManager.class);
        // The builder's playlist, carrying the asset folder, both modes and the class name as id,
        // is stored in the manager before the intent is sent.
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.assetFolder = "Radio163953/radio_playlist_5";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Radio163953_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays are passed by resource id. The manager is asked to save the result to
        // the same json file that loadPlaylist and savePlaylist use.
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID", R.array.Radio163953_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio163953_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio163953_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio163953_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163953_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshSpinner();
    }

    /**
     * null is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The task fields are cleared at once, and the dialog work is posted to mainHandler, so it
     * runs on the UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final AudioInfo info) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown.
                    Radio163953.this.removeDialog(3);
                    String shoutcast = "";
                    // The station details block is built only for a real result. An identical
                    // AudioInfo.empty() instance or a null means "no server data". A non-zero
                    // status counts as online.
                    if (info == null || info == AudioInfo.empty()) {
                        Radio163953.this.trackInfoTitle = item.title;
                    } else {
                        // Lines are joined with the platform line separator; a blank line sits
                        // between the item title and the song title.
                        String endl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio163953.this.trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                        } else {
                            Radio163953.this.trackInfoTitle = item.title;
                        }
                        // Five lines are built: online or offline, current and unique listeners,
                        // peak listeners, maximum listeners, and bitrate.
                        shoutcast = new StringBuilder().append(Radio163953.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(endl).append(Radio163953.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(endl).append(Radio163953.this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(endl).append(Radio163953.this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(endl).append(Radio163953.this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
                    }
                    Radio163953.this.trackInfoShoutcast = shoutcast;
                    // The stream lookup gives no artist, album or year, so those fields are
                    // blanked and onPrepareDialog hides their sections.
                    Radio163953.this.trackInfoArtist = "";
                    Radio163953.this.trackInfoAlbum = "";
                    Radio163953.this.trackInfoYear = "";
                    Radio163953.this.trackInfoDescription = item.description;
                    Radio163953.this.trackInfoScrollY = 0;
                    Radio163953.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog views.
                    Radio163953.this.showDialog(2);
                    Radio163953.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Blanks the info dialog's fields and scroll position, so nothing from the track shown before
     * is left when a new one is filled in.
     */
    void clearPendingTrackInfo() {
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
        this.infoTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent; load and expand use the same file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.action.SAVE", null, this, Radio163953_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163953_playlist.json");
        Radio163953_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * maxAgeMillis limits how old the stored file may be: onCreate passes one day, or 0 when
     * restoring a track info dialog. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.action.LOAD", null, this, Radio163953_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163953_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands a new playlist to the service while keeping the service on its current track; nothing
     * happens without both a service and a playlist.
     */
    private void applyPlaylistChange(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds this.playlist itself, only the state copy and hand-over
                // below run. Otherwise the service must hold an equivalent playlist, or the method
                // returns without touching the service.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index no longer points at its current item, the item is
                    // searched for in the new playlist, first by item and then by uri. Example:
                    // the current track sits at row 4 of the new list, so index becomes 4; when it
                    // is not found, index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, such as -1, leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the rows show the
                // state the service is in.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached whenever there is no early return, including when the service had no
            // playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A negative position is ignored. Otherwise the row plays and the analytics helpers are
     * called.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
        } else {
            playTrack(position);
            Radio163953.buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item id is the row position and the group id is the action, which
     * onContextItemSelected decodes. Only a valid row gets a menu, and the Track info entry
     * appears only when the row has an item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the playlist position (see onCreateTrackMenu), and the group id
        // selects the action. Groups 1 to 4 and 6 come from onCreateTrackMenu; the others are
        // handled here as well.
        int itemId = menuItem.getItemId();
        // Item id -1 cannot be a row, so such items go to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the row's item and opens the progress dialog, whose onPrepareDialog
        // starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    this.pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm each need the write-settings permission first.
                // handleStorageAccess then checks storage and sets the sound, while
                // requestWriteSettingsPermission sends the user to the settings screen and
                // onActivityResult continues from there.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStorageAccess(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStorageAccess(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStorageAccess(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // The share text is the formatted track, or the app name inside listening_to when the
            // track formats to "".
            case 4:
                if (this.shareAllowed) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String nowPlaying = formatNowPlaying(track);
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : nowPlaying;
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads the row and lets the cache service start playback when done. A
            // PendingIntent for the AudioService PLAY action carries the row, player type 3, the
            // playlist id, the manager prefix, the title and a nested PendingIntent that reloads
            // the playlist file.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the two intents built here are not matched as the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app571636.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_MANAGER_PREFIX", Radio163953_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app571636.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio163953_PlaylistManager.createLoadIntent(this, "Radio163953_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with the same uri and auto-play data starts the
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithOptions(track.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            Radio163953.buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads the row without auto-play: directly when the cache service is bound,
            // through a DOWNLOAD intent otherwise. Live and non-downloadable items are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                Radio163953.buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the service plays this playlist and the row is its
            // current track.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setPending(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setPending(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // On the current track, playback stops and the stored progress is set to 0. On any
            // other row only the progress is reset, which needs the cache service. The list
            // repaints when either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean removed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setPending(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        removed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(track.uri);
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
     * type and position are stored first because the rationale dialog and the permission request
     * finish later. The type also serves as the permission request code, so
     * onRequestPermissionsResult can tell the three sounds apart.
     */
    private void handleStorageAccess(int type, int position) {
        this.permissionRequestCode = type;
        this.pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the user confirms first; cancel or dismiss clears
            // the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: /*-1*/
                                ActivityCompat.requestPermissions(Radio163953.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio163953.this.permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE: /*-2*/
                                Radio163953.this.permissionRequestCode = -1;
                                Radio163953.this.pendingItemIndex = -1;
                                return;
                            default:
                                Radio163953.this.permissionRequestCode = -1;
                                Radio163953.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio163953.this.permissionRequestCode = -1;
                        Radio163953.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes out at once, and onRequestPermissionsResult
            // handles the outcome.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu types 1, 2 and 3 map to the ringtone, notification and alarm types, matching
        // ringtoneTypeName and onRequestPermissionsResult.
        switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Reached only with storage already granted; the pending state is cleared because the
        // sound was set here.
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Saves the dialog content and the flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown.
        // Otherwise no offset is written, and onCreate falls back to 0.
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
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * After MivorioActivity's delayed load step, the ad is loaded into the content ad layout
     * again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Updates both the activity's playlist and the service's playlist, which may be separate
     * objects, then stores the mode. commit writes at once, so the next getPlaybackOrder sees the
     * new value.
     */
    private void setShuffleMode(PlaybackOrder shuffle, String toastText) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = shuffle;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = shuffle;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A stored mode wins; otherwise the playlist's mode is used, then the service's, then
     * SEQUENTIAL. valueOf throws if the stored name is not a PlaybackOrder constant.
     */
    private PlaybackOrder getPlaybackOrder() {
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * OFF is the default when nothing is stored; a stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Same pattern as setShuffleMode, except the service receives the mode through setRepeatMode.
     */
    private void setRepeatMode(RepeatMode repeat, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is created lazily and reused, so each message replaces the shown text through
     * setText.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Exactly one of play and pause is visible: pause only when show is true and the service plays
     * this playlist. Each button is looked up once if missing.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = show && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (showPause && this.pauseButton != null) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else if (this.pauseButton != null) {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stopping also makes the view visible, so it does not stay hidden after an odd number of
     * ticks; without the time view nothing is stopped.
     */
    private void stopTimeBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the bar and the time to zero; the bar is looked up only when it is not cached.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Scrolls to the row that saveListPosition stored, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible; that is
     * stored as 0. The player state and current index are saved with it. commit writes
     * synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position and handles pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            boolean isSamePlaylist;
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio163953));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (!(this.playlist == null || this.audioService == null)) {
                // The requested row plays only when the service is stopped, or paused on another
                // playlist, so playback of this playlist is not restarted. Example: autoPlayTrack
                // 3 with the service paused on this playlist plays nothing, yet autoPlayTrack is
                // still cleared.
                if (this.autoPlayTrack >= 0) {
                    isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    // Without an auto-play request the method returns here.
                    return;
                } else {
                    isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }
                // autoPlayPending is cleared only when a service exists; otherwise
                // onServiceConnected handles the request later.
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * True only when both exist and the service's playlist is equivalent to this one by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Below API level M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.permissionRequestCode = type;
        this.pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: /*-1*/
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app571636"));
                        Radio163953.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE: /*-2*/
                        Radio163953.this.permissionRequestCode = -1;
                        Radio163953.this.pendingItemIndex = -1;
                        return;
                    default:
                        Radio163953.this.permissionRequestCode = -1;
                        Radio163953.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio163953.this.permissionRequestCode = -1;
                Radio163953.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * A phone type other than none counts as telephony, as does a missing TelephonyManager.
     */
    private boolean hasTelephony() {
        // "phone" is the TELEPHONY_SERVICE name.
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream. A ringtone also requires telephony. Each failure shows its own toast. The
     * actual change runs in SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {
        AudioItem track = null;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    track = this.playlist.getItem(position);
                }
                // An invalid index leaves track null, which ends in the could-not-get-item toast.
                if (track != null) {
                    if (track.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the sound type are passed to
                        // SetRingtoneService, whose replies are the RINGTONE_SET and ERROR
                        // broadcasts registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_TYPE", type);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio163953_activity_title);
        // The controls stub is inflated before the buttons are looked up, because findViewById
        // only finds views that already exist.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        // recyclerView and layoutManager are set here without a check; refreshList, the receivers
        // and playTrack use recyclerView without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameRes(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or a lookup was pending, which
        // later sets the load's maximum age to 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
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
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra picks a row to play once the playlist and the service are
            // ready; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent, and its
        // broadcast delivers the result. On a fresh start the expandable flags are still computed,
        // and an expansion in progress shows the spinner.
        if (Radio163953_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio163953_track_types, R.array.Radio163953_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Radio163953_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Otherwise an expandable playlist is loaded from the stored file in the background,
            // while a fixed one is built here from the resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio163953_track_types, R.array.Radio163953_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day is passed as the maximum age of the stored playlist file. Restoring a
                // track info dialog passes 0 instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.assetFolder = "Radio163953/radio_playlist_5";
                PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio163953_track_files, R.array.Radio163953_track_titles, R.array.Radio163953_track_descriptions, R.array.Radio163953_track_types);
                trackBuilder.expandMode = ExpandMode.AUTOMATIC;
                trackBuilder.playbackOrder = getPlaybackOrder();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the rotation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means resolve the text colour from the toolbar theme; any other value is used as is. An
     * opaque white swatch is also -1 as an int, so it takes the theme path too.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
                this.primaryColor = swatch;
            }
        } else {
            this.primaryColor = swatch;
        }
        // secondaryColor starts as primaryColor and is replaced when the toolbar theme provides a
        // secondary text colour.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour; the title and time texts get the same colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(this.primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the foreground colour always
     * goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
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
     * The view is looked up once and cached; onStop does not clear it, unlike the title view and
     * the seek bar.
     */
    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Shuffle and repeat are kept in this named file, apart from the list position in the
     * activity's own preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app571636.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Stop and pause send service actions. Prev and next go through the service when it
     * plays this playlist; otherwise they move the local index and repaint.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id != R.id.play) {
                if (id != R.id.stop) {
                    if (id != R.id.pause) {
                        if (id != R.id.prev) {
                            if (id != R.id.next) {
                                if (id == R.id.indicator_shuffle) {
                                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a
                                    // toast naming the new state.
                                    if (getPlaybackOrder() == PlaybackOrder.SEQUENTIAL) {
                                        setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                        return;
                                    } else {
                                        setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                        return;
                                    }
                                } else if (id == R.id.indicator_repeat) {
                                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back
                                    // to OFF; for example, ONE_TRACK becomes ALL_TRACKS.
                                    switch (getRepeatMode()) {
                                        case ALL_TRACKS:
                                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            return;
                                        case ONE_TRACK:
                                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            return;
                                        case OFF:
                                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                            return;
                                        default:
                                            return;
                                    }
                                } else {
                                    return;
                                }
                            } else if (isPlayingThisPlaylist()) {
                                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                                return;
                            } else if (this.playlist != null) {
                                this.playlist.advance(AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return;
                                }
                                return;
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (isPlayingThisPlaylist()) {
                            startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                            return;
                        } else if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return;
                            }
                            return;
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    } else {
                        return;
                    }
                } else if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                } else {
                    return;
                }
            } else if (this.audioService == null) {
                return;
            } else {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                startService(intent);
                Radio163953.buildEventName();
                getActivityTitleForAnalytics();
                return;
            }
        }
    }

    /**
     * Request codes 1 to 3 are the ones issued by handleStorageAccess and map to the ringtone,
     * notification and alarm types. A denied or empty result does nothing. Pending state is cleared for every request
     * code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted = true;
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                }
                if (isGranted) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                }
                if (isGranted) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                }
                if (isGranted) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Code 50 comes from the write-settings screen. Without the permission the pending action is
     * dropped; with it and a stored action, the storage step runs. super runs afterwards in every
     * case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    this.permissionRequestCode = -1;
                    this.pendingItemIndex = -1;
                    break;
                } else if (!(this.permissionRequestCode == -1 || this.pendingItemIndex == -1)) {
                    handleStorageAccess(this.permissionRequestCode, this.pendingItemIndex);
                    break;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The share item is pinned to the toolbar with an icon when shareInToolbar is set. The refresh
     * item stays only with needRefreshAction, and a spinner requested earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareInToolbar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share builds its text from the playlist's current item when the service is missing or idle,
     * or from the service's title and current uri when it is active, and falls back to the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        nowPlaying = formatNowPlaying(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getTrackTitle();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (!(currentItem == null || !currentItem.hasUri())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so super.onOptionsItemSelected also sees
                // them.
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the rebuild, so refreshList can restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Radio163953.buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back presses and outside taps.
     */
    private void showConfirmDialog(String detailText, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(detailText).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create();
        confirmDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For an expandable playlist, the stored status picks the action: EXPANDED rebuilds from
     * resources, SAVED reloads the file with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio163953_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * The list position is written synchronously each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * onPause resets this flag, and this method sets it during a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops onStart and playTrack from binding twice while a bind is
        // still in flight. It is reset only in onStop, together with the bind it guards.
        if (!(this.serviceBound || this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app571636.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in every onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when none is held; onStop unregisters it
        // and sets the field to null.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistIntentFilter);
            }
        }
        // Refreshes from a service reference kept from an earlier bind; a fresh bind refreshes
        // again in onServiceConnected.
        updateNowPlaying();
    }

    /**
     * Without the refresh item, the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }
        this.progressWhenReady = startWhenReady;
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is fetched only when the title
     * view is not cached, and the progress runnable is removed before it is posted, so at most one
     * tick chain runs.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                String name;
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                int currentPosMillisecs = this.audioService.getPosition();
                if (currentPosMillisecs != -1) {
                    name = TimeFormatter.format(currentPosMillisecs);
                } else {
                    name = "0:00";
                }
                setCurrentTimeText(name);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Order: stop the ticks, save the playlist unless the manager is saving or expanding,
        // cancel the sync task, release both bindings and all receivers, then drop the cached
        // title and seek bar views.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        if (this.playlistExpandable && !Radio163953_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The audio connection is unbound when it is bound or when a bind is still in flight, and
        // both flags reset so onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        unbindService(this.cacheServiceConnection);
        this.cacheBound = false;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled, and the service reference is dropped.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill
        // it and onSaveInstanceState can read its scroll. Dialog 3 is the progress dialog shown
        // while a lookup runs.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save does not
                        // restore the dialog.
                        Radio163953.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio163953.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog gettingProgressDialog = new ProgressDialog(this);
                gettingProgressDialog.setMessage(getString(R.string.getting_track_info));
                gettingProgressDialog.setIndeterminate(true);
                gettingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next lookup
                        // starts with a new progress dialog.
                        if (Radio163953.this.infoTask != null) {
                            Radio163953.this.infoTask.cancel(true);
                            Radio163953.this.infoTask = null;
                            Radio163953.this.pendingTrackItem = null;
                            Radio163953.this.removeDialog(3);
                        }
                    }
                });
                return gettingProgressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 copies the trackInfo fields into its views and hides each section whose text is
        // empty. Dialog 3 starts the lookup for pendingTrackItem.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio163953.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            // Without a pending item, an error runnable is posted and no task starts.
            if (item == null) {
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Radio163953ErrorRunnable(this));
                }
            } else if (item.type.isLive()) {
                if (isNewHtml(item.uri)) {
                    this.pendingTrackItem = item;
                    TrackInfoTask.Listener streamListener = new Radio163953AudioListener(this, item);
                    LiveInfoTask streamInfoTask = new LiveInfoTask(streamListener);
                    this.infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, AudioInfo.empty());
            } else {
                this.pendingTrackItem = item;
                TrackInfoListener listener = new Radio163953TrackInfoListener(this, item);
                // Asset items are read through a file descriptor from the app's assets; other
                // items go to FileInfoTask by uri.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.infoTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        // Example: folder "Radio163953/radio_playlist_5" and uri "a.mp3" give
                        // "Radio163953/radio_playlist_5/a.mp3"; a null or empty folder leaves the
                        // uri alone.
                        String playlistFolder = this.playlist != null ? this.playlist.folder : "Radio163953/radio_playlist_5";
                        String localFilePath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(localFilePath)});
                        return;
                    } catch (IOException e) {
                        // openFd fails for a missing asset or one stored compressed. The task
                        // state is then cleared and a fallback runnable is posted for the item.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Radio163953TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask metadataInfoTask = new FileInfoTask(listener);
                this.infoTask = metadataInfoTask;
                metadataInfoTask.execute(new String[]{item.uri});
            }
        }
    }

}
