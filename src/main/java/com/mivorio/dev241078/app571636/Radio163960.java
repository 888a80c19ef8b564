/*
 * Runs a radio playlist screen: a RecyclerView list of stations with play, pause and stop
 * controls, bound to AudioService for playback and to AudioCacheService for cached files. onCreate
 * builds the playlist from resource arrays, or asks the playlist manager service to load or expand
 * it, and the manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, hands to the audio service and shows in the list. AudioServiceReceiver and the
 * once-a-second progressUpdater mirror playback state, title and time into the controls. Service
 * bindings and receivers are made in onStart and undone in onStop, so every callback guards
 * against a missing service, view or playlist. The per-track context menu drives the info dialogs,
 * sharing, downloads and setting a track as a system sound through a storage and write-settings
 * permission round trip.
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
 * Acts as click listener for the control buttons and as the row-click and row-menu listener that
 * refreshList hands to PlaylistAdapter.
 */
public class Radio163960 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; each names one
     * field below, so a key renamed on one side alone loses that value on recreation.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Ids for the managed dialogs; showDialog passes them to onCreateDialog once and to
     * onPrepareDialog on every showing, and both switch on these two values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids: onCreateTrackMenu puts each entry in one of these groups and uses
     * the track position as its item id, and onContextItemSelected dispatches on the group and
     * reads the position back from the item id.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Sound types carried to SetRingtoneService; getSoundTypeName accepts only these three values
     * (1, 2 and 4) and throws IllegalArgumentException for any other.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Static, so every instance of this activity asks the same checker; isParentReachable queries
     * it with "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and the share texts use it to
     * name the app when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * Hold the REQUEST_CODE_* value and track position across the write-settings and
     * storage-permission round trips; -1 marks nothing pending, and onActivityResult retries only
     * when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Used both as the runtime-permission request code and as the selector in applyTrackAsSound;
     * onRequestPermissionsResult maps each back to its RINGTONE_TYPE_* value.
     */
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_RINGTONE = 1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private static boolean initialOpen = true;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;

    /**
     * Start from a fixed ARGB default and are replaced in applyToolbarColors; accentColor is the
     * tint applied to the play, pause and stop icons and to the title and time texts.
     */
    private int accentColor = -536870913;
    private int tintedColor = -536870913;
    private Radio163960.CacheSyncTask cacheTask;
    /**
     * Lookup order: the "PLAYLIST_MODE" name stored by setShuffleMode, else the current playlist's
     * order, else the bound service's order, else SEQUENTIAL. Example: nothing stored, no playlist
     * yet and a service in SHUFFLE gives SHUFFLE. A stored name that is not a PlaybackOrder
     * constant makes valueOf throw.
     */
    private Playlist.PlaybackOrder resolveShuffleMode() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder mode = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else {
                mode = audioService != null ? audioService.getPlaybackOrder() : Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onStop's unbind and
     * onServiceDisconnected leave it, so serviceBound, not a null check, tells whether the binding
     * is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind twice while a
     * connection is still on its way, and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindPending = false;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheMonitor;
    /**
     * Each flag gates both the entry in onCreateTrackMenu and its handler in
     * onContextItemSelected; with a flag false the entry is left out and a selected item of that
     * group does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * Toggled by the blinkTimer runnable on each tick; it starts false, so the first tick hides
     * the time text and the next shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it, and
     * onSaveInstanceState and updateTrackInfoViews read and set its scroll position.
     */
    private View trackInfoView;
    /**
     * The info dialog's content is kept in fields, not only in the view, so onSaveInstanceState
     * can store it and onPrepareDialog can refill a dialog rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose info is being looked up; onPrepareDialog for DIALOG_GETTING_TRACK_INFO starts
     * the lookup from it, and it is saved as a Parcelable so a recreated activity restarts the
     * lookup.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a value written on another thread is seen by hasChangedHtml on the UI thread;
     * null makes every non-null uri count as changed.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service (load or expand) instead of
     * being built straight from resources; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Last text put into the title view, kept even while the view is missing so it can be saved
     * and restored; the Stopped and now-playing handling compare it with R.string.no_track.
     */
    private String statusText;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted through
     * it, such as the one in showTrackInfo, touch views on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, -1 meaning none;
     * whichever of onServiceConnected and refreshList first has both a playlist and a service
     * consumes it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF; a stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    /**
     * startProgressWhenReady records a showRefreshAction call made before the menu existed, so
     * onCreateOptionsMenu can expand the refresh item later; needRefreshAction decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
     * found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * one by isSameAs, not by reference.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The pause button shows only while the service is playing this screen's playlist; in every
     * other case the play button shows, so at most one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Milliseconds between two runs of progressUpdater.
     */
    private static final int SEEK_RATE = 1000;

    /**
     * Brings the title, time and buttons in line with the service; it returns at once when no
     * service is known or the service is playing some other playlist.
     */
    private void syncPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.isActive()) {
            // The title is taken from the service only when the title view has not been looked up
            // yet, as after playTrack or onStop cleared it; a cached view keeps the text the
            // broadcasts put there.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int position = audioService.getPosition();
            // A position of -1 from the service is shown as "0:00"; for example 75000 would go
            // through TimeFormatter instead.
            String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
            setCurrentTime(timeText);
            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing before posting keeps one progress loop: this method runs from onStart,
                // playTrack and the Playing broadcast, and each extra post would add another
                // update every second.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, SEEK_RATE);
            }
        } else {
            // An inactive service shows "0:00" without starting the loop.
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }
    /**
     * While paused the time text blinks: each tick flips its visibility; the Preparing, Stopped
     * and Playing cases and onStop stop the timer and force the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Resource array of class names supplied to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reads the position and shows it, then posts itself again one second later only while the
     * service is still playing, so the loop ends by itself on pause or stop. With the seek bar
     * missing it posts on the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the text then shows "0:00" instead of
                    // a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, SEEK_RATE);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, SEEK_RATE);
                    }
                }
            }
        }
    };

    /**
     * Binding to the playback service; the binder exposes the service object directly, so calls on
     * it run in this process.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The service is reached through the binder's serviceRef, whose get() can come back
            // null; the steps below check audioService before use.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // A rebuilt screen has its time text visible, so a service that is already paused on
            // this playlist restarts the blink here.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // Reconciles playlists: an empty service gets this screen's playlist; a service on the
            // same playlist keeps its own instance, which this screen and its adapter adopt so the
            // current index and state match what is playing; a service on a different playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist runningPlaylist = audioService.getPlaylist();
                if (runningPlaylist == null || runningPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPending(false);
                } else if (playlist.isSameAs(runningPlaylist)) {
                    playlist = runningPlaylist;
                    audioService.playerType = 3;
                    audioService.setPending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(runningPlaylist);
                    }
                }

                // A track requested through the launching intent wins over a pending auto-play. Each
                // is consumed once, so a rebind doesn't replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service: on connect it selects the shared "audio_cache.dat" store and
     * calls mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio163960_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Asks the playlist manager service to load the JSON playlist file with the given age limit in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.action.LOAD", null, this, Radio163960_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163960_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stores the text in statusText before touching the view, so a title set while the view is
     * missing is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Background pass that makes the cache records agree with the files on disk and with what the
     * service plays; doInBackground returns whether any record changed and onPostExecute then
     * redraws the list. doInBackground reads the activity field, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio163960 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service; the result
            // then stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), so no row of this playlist counts as current.
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; i++) {
                        // Checked before each row so cancel(true) from onStop ends the pass at the
                        // next row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean currentMatches = item.isSameAs(currentItem);

                        // Rows without a cache record are skipped. A record flagged cached whose
                        // file is gone loses the flag; a DOWNLOADED record not yet flagged gets
                        // the flag when its file exists, or falls back to state NONE, and both
                        // outcomes count as a change.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                // False whenever caching is disabled, so with the cache turned off
                                // every flagged record is unflagged on the next pass, even when
                                // its file is still there.
                                boolean fileExists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable non-live items start
                            // downloading. A record left PLAYING or STREAMING for a row that is
                            // not the service's current track of this playlist is set to STOPPED.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playlistMatches || !currentMatches)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row's record follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; in any other state the record is left as
                        // it is.
                        if (playlistMatches && currentMatches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no playback states are
                    // written.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                boolean fileExists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean from doInBackground; a cancelled task or an unchanged pass leaves the list
         * as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the controls; any broadcast is ignored unless the service
     * is playing this screen's playlist, so playback started from another screen does not drive
     * these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name; a missing or unknown name makes
                // PlaybackState.valueOf throw.
                String sState = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(sState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // The pause button is shown already while preparing, and progress and time
                        // reset to zero for the new track.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop may have cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Do not overwrite "No Track" string
                        } else {
                            // A real track title is blanked on stop; for example statusText "Song
                            // A" becomes "", while a no_track text stays.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi restarts the once-a-second progress loop for the playing
                        // track.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Shows the play button and starts the time text blinking until a later
                        // state stops it.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows display playback state, so each state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0, shown as the formatted zero time.
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes R.string.no_track; a real text that arrives
                // while the service is stopped is blanked, unless the title already shows
                // no_track, matching the Stopped case.
                String text = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // Do not overwrite "No Track" string
                            } else {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app571636.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, from the old one: true when the service
                // has no playlist or holds the same one, and only then is the service handed the
                // new instance below.
                boolean serviceMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Every reloaded playlist gets the repeat mode setRepeatMode stored earlier.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = resolveShuffleMode();
                // The manager keeps the playlist it loaded in a static slot; null leaves this
                // screen's playlist unchanged.
                Playlist newPlaylist = Radio163960_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Order matters: syncServicePlaylist carries the service's current track and
                    // state into the new playlist before refreshList shows it and consumes any
                    // auto-play request.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist, now carrying this screen's repeat and order settings,
                    // is written back to its file.
                    savePlaylistToFile();
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing to load, the playlist is rebuilt from the resource arrays; the
                // manager then answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, without a save here because
                // expandPlaylist asks the manager to save after expanding; the refresh progress is
                // hidden even when no playlist came back.
                boolean serviceMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = resolveShuffleMode();
                Playlist newPlaylist = Radio163960_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name and an unknown name makes valueOf
                // throw; only ERROR_EXPANDING has an effect, ending the refresh progress.
                String sStatus = intent.getStringExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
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

    // Hands the reloaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the field before calling, so equals(playlist) means
        // the service already holds it. A service on a different playlist makes this return
        // without handing anything over. Otherwise the index is the service playlist's own when
        // its item still matches the service's current item, else found in the new playlist by
        // item and then by uri. Example: the service plays "B" at index 4 and the reloaded list
        // has "B" at 2, so index 2 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                if (!currentServicePlaylist.equals(playlist)) {
                    if (!currentServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = currentServicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or beyond the new list keeps the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied so the rows show the service's real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio163960_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reads the first-visible row stored by saveListState from this activity's own preferences, 0
     * when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index; commit writes synchronously before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionIndex == RecyclerView.NO_POSITION) positionIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", positionIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means none was found, so the controls bar keeps its background; the text
     * color is still applied, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int textColor) {
        // Calculate accent color
        if (textColor == -1) {
            int themeId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, themeId));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        tintedColor = accentColor;
        // The secondary color is derived from the accent within the toolbar theme and falls back
        // to the accent when no theme resolves.
        int themeId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintedColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, themeId), accentColor);
        }

        // Tint icons and text with accent color
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio163960_activity_title);
        // The controls come from a ViewStub; with NO_ID the inflated root keeps the id from its
        // own layout instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The three buttons send their clicks to onClick; the prev, next and indicator ids handled
        // there are not wired in this method.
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
        // The layout must provide R.id.recycler: it is used without a null check here and in
        // playTrack and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameRes(this);
        }

        boolean hasSaved = false;
        // hasSaved turns true when a track-info lookup was pending, which, like an open info
        // dialog, makes the playlist load below ignore the file age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            hasSaved = (pendingTrackItem != null || hasSaved);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored title is shown at once, before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent does not name a track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is started; its
        // pending broadcast will deliver the playlist.
        boolean isLoading = Radio163960_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio163960_track_types, R.array.Radio163960_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age limit in milliseconds: 0 when restoring an open info dialog or a pending
                // lookup, otherwise 24 * 60 * 60 * 1000 = 86,400,000, one day.
                long maxAge = showingTrackInfo || hasSaved ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built right here from the resource arrays and shown
                // at once, without a round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetFolder = "Radio163960/radio_playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio163960_track_files, R.array.Radio163960_track_titles, R.array.Radio163960_track_descriptions, R.array.Radio163960_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playbackOrder = resolveShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name is used as playlist id, which isSameAs comparisons elsewhere rely
                // on to match this screen's playlist.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed from resources; after recreation the saved
            // ones are kept. A running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio163960_track_types, R.array.Radio163960_track_files);
            }
            if (Radio163960_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colors from the theme are applied before any swatch arrives; onToolbarSwatchReady later
        // replaces them.
        applyToolbarColors(-1);
    }

    /**
     * The audio service is bound with a START intent carrying a PLAYER_TYPE extra of 3; the cache
     * service is bound on every start and unbound in every onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev241078.app571636.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them; each is created once per start, and onStop unregisters and nulls it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // After a restart audioService still holds the earlier instance, so controls can update
        // before the new connection arrives; on a first start it returns at once.
        syncPlaybackUi();
    }

    /**
     * For an expandable playlist the saved manager status decides: EXPANDED expands again, SAVED
     * reloads the file with a one-day age limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio163960_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24/*hours*/ * 60/*minutes*/ * 60/*seconds*/ * 1000/*millisecs*/);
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
     * Flags that the activity is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Teardown mirrors onStart: stop the progress loop, save an expandable playlist unless the
     * manager is busy, cancel the cache pass, unbind both services, stop blinking with the time
     * visible, unregister the receivers and drop the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (playlistExpandable && !Radio163960_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Unbound without a flag check because onStart binds it every time.
        unbindService(cacheConnection);
        cacheBound = false;
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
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
        // currentTimeView is kept, but the title view and seek bar are looked up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * True when html is non-null and differs from lastBadHtml; with lastBadHtml null any non-null
     * value counts as changed. onPrepareDialog uses it to decide between a live lookup and an
     * empty result.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the main-thread handler so it
     * can be called from a task callback. Example: item "Station" with song title "Tune" gives
     * "Station", two line separators, then "Tune". Artist, album and year are blanked for this
     * screen.
     */
    void showTrackInfo(AudioItem item, AudioInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String separator = System.getProperty("line.separator");
                    // No info or the empty marker leaves only the item title and hides the stream
                    // section.
                    if (info == null || info == AudioInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + separator + separator + info.getSongTitle()
                                : item.title;
                        // Stream section: online or offline status, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) +
                                separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first call creates the dialog through onCreateDialog; every call then
                    // fills it through onPrepareDialog from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }});
        }
    }

    /**
     * Blanks the info dialog's fields and scroll position, so nothing from the track shown before
     * is left when a new one is filled in.
     */
    void resetTrackInfo() {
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
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                scroller.scrollTo(0, trackInfoScrollY);
            }
        }
    }

    /**
     * The lookup has answered: its task and item are dropped, as in showTrackInfo, so a saved state
     * does not restart it.
     */
    void notifyTrackInfoChanged() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Lowercases "Radio" into the pattern, giving "radio_event".
     */
    private static String getEventName() {
        return String.format("%s_event", "Radio".toLowerCase());
    }

    /**
     * Sets the index on this screen's playlist, hands it to the service and starts playback with a
     * TRACK_INDEX extra. The item comes from the adapter, so an index the adapter does not have
     * plays nothing. Without a live binding the same intent is used to bind again, and
     * onServiceConnected then refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next syncPlaybackUi takes the new track's title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * True when the manager is missing or reports any phone type other than NONE; a Wi-Fi-only
     * tablet reporting NONE gives false, which hides the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // An invalid position gets an empty menu with no header.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry needs a real item; without one the menu gets a generic header and
            // only the sound and share entries.
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone needs telephony; notification and alarm entries depend only on their flags.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 cannot be a track position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The item is stored before showDialog so onPrepareDialog for DIALOG_GETTING_TRACK_INFO
        // can start its lookup.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // System sounds need write-settings access first; without it the user is asked, and
            // onActivityResult retries with the stored code and index.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyTrackAsSound(REQUEST_CODE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyTrackAsSound(REQUEST_CODE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, itemId);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyTrackAsSound(REQUEST_CODE_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, itemId);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // An item yielding no text falls back to "listening to" the app name.
                            String nowPlaying = buildNowPlayingText(trackItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                break;
            // Downloads a downloadable, non-live track and hands the cache service a PendingIntent
            // that starts playback of this index once the file is cached; the play intent also
            // carries the playlist id, the manager's action prefix, the title and a PendingIntent
            // that reloads the playlist file.
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Separate codes from RequestCodes.next keep the two PendingIntents from
                        // being matched to each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app571636.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_MANAGER_PREFIX", Radio163960_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app571636.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio163960_PlaylistManager.createLoadIntent(this, "Radio163960_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent to a
                            // started service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with the same bound-or-started choice as above, with AUTOPLAY false
            // and no play intent.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise the selection does nothing.
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setPending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setPending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track of the playing playlist playback stops and saved progress goes
            // back to 0; for any other row, progress is reset only when the cache service is
            // bound. The list is redrawn after either change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setPending(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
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
            // Deleting works bound or not: without a binding a DELETE intent is sent to the cache
            // service.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass, whose answer is returned instead of true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called once per id until removeDialog drops the managed dialog. Closing the info dialog by
     * OK or cancel clears showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog, so
                // the next showDialog builds a fresh one; without a running task the cancel
                // changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Title falls back to R.string.track_has_no_title; each following section shows
                // its heading, divider and text only when its field is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posted so the restore runs after the new text is in place, with
                                // the offset saved in onSaveInstanceState or 0 for a new track.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                    break;
                } else {
                    break;
                }
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams: a uri that differs from lastBadHtml starts a LiveInfoTask on
                    // it; an unchanged one goes straight to showTrackInfo with empty info.
                    if (item.type.isLive()) {
                        if (hasChangedHtml(item.uri)) {
                            pendingTrackItem = item;
                            final TrackLoadListener listener = new TrackLoadListener(this, item);
                            final LiveInfoTask task = new LiveInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, AudioInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoApplier listener = new TrackInfoApplier(this, item);
                        // Assets open a file descriptor for AssetInfoTask; other items pass their
                        // uri to FileInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // If audioFolder is set for the playlist then prepend its path to the assets URI.
                                String folder = playlist != null ? playlist.folder : "Radio163960/radio_playlist_7";
                                // Example: folder "Radio163960/radio_playlist_7" and uri "a.mp3"
                                // open "Radio163960/radio_playlist_7/a.mp3"; a null or empty
                                // folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + '/' + uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, as after a restore that saved none, the error runnable
                    // is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The playlist goes into the manager's static slot before the service starts, so the service
     * saves this instance; the PLAYLIST_SAVED answer is not acted on.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.action.SAVE", null, this, Radio163960_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163960_playlist.json");
        Radio163960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's folder, order, repeat mode
     * and id, and passes the resource array ids to fill it; SAVE_AFTER_EXPANDING writes the result
     * to the playlist file. The refresh progress runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio163960_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetFolder = "Radio163960/radio_playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = resolveShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Radio163960_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID", R.array.Radio163960_track_files);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio163960_track_titles);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio163960_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio163960_track_types);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163960_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Without the list view nothing happens, not even the auto-play handling below.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its context, row-click and
            // row-menu listener; later calls only swap in the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio163960));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean playIt = false;
            // An auto-play request is consumed even when it doesn't play. It only plays when the
            // service is stopped, or is paused on another playlist.
            if (autoPlayTrack >= 0) {
                // Example: autoPlayTrack 3 while the service is paused on this same playlist plays
                // nothing, and the request is still cleared.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playIt = true;
                }
                if (playIt) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playIt = true;
                    }
                    if (playIt) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The pending request code and index are kept so onActivityResult can retry after the user returns
     * from the system settings screen. A negative answer or a cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system write-settings screen for this package.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev241078.app571636"));
                            // 50 is the request code checked in onActivityResult
                            startActivityForResult(intent, 50);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button value;
     * cancelListener covers back-press and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Writing the sound needs WRITE_EXTERNAL_STORAGE. Granted: the request code picks the sound
     * type and the pending values clear. Otherwise the request goes out, after a rationale dialog
     * when the system asks for one, and onRequestPermissionsResult finishes the job. Example:
     * REQUEST_CODE_ALARM with the permission granted calls setAsSound with RINGTONE_TYPE_ALARM.
     */
    private void applyTrackAsSound(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals requestCode here, so the
                                // permission result arrives with the same REQUEST_CODE_* value.
                                ActivityCompat.requestPermissions(Radio163960.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                // The result arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAsSound(index, Radio163960.RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setAsSound(index, Radio163960.RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setAsSound(index, Radio163960.RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the order on this screen's playlist and on the service's playlist, then stores the name
     * so resolveShuffleMode returns it; mode must be non-null for name(). A toast shows only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The service gets the mode through setRepeatMode rather than through its playlist field; the
     * stored name is what getRepeatMode and every reloaded playlist use.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        Playlist.PlaybackOrder playbackOrder;
        Playlist.RepeatMode mode;
        switch (item.getItemId()) {
            // The list position is saved first, since the expanded playlist replaces the list and
            // refreshList scrolls back to the stored row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            // Shuffle items leave done false, so after the mode changes the item is also passed to
            // the superclass and its result returned.
            case R.id.shuffle_mode_off:
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(playbackOrder, null);
                break;
            case R.id.shuffle_mode_on:
                playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(playbackOrder, null);
                break;
            // Repeat items act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    done = true;
                }
                break;
            case R.id.share:
                String mediaText = "";
                // An active service supplies "listening to" its title, unless that title is the
                // no_track text, plus the current item's uri, whichever playlist it plays;
                // otherwise the text is built from this playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            mediaText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUri()) {
                            if (mediaText.length() > 0) {
                                mediaText += " ";
                            }
                            mediaText += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            mediaText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                if (mediaText.length() == 0) {
                    mediaText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, mediaText);
                startActivity(intent);
                done = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;
            // Shows only the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
        }
        if (!done) {
            return super.onOptionsItemSelected(item);
        }
        return done;
    }

    /**
     * Share is forced into the action bar with its icon when enabled. The refresh item is kept and
     * remembered only when needRefreshAction is set, and a progress requested before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInActionBar) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info lookup is cancelled before the activity goes, and the service reference is
     * dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it after a restart
     * or a reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Collapsing the refresh item ends its progress; the pending flag is cleared so a later
     * onCreateOptionsMenu does not restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before the menu exists the request is remembered in startProgressWhenReady and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent = null;
            // Play hands this screen's playlist to the service and starts its current index, or 0
            // without a playlist; pause and stop act on whatever the service is playing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go through the service;
                // otherwise they only move the current index of this screen's playlist and redraw
                // the rows.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the mode
                // resolveShuffleMode finds, and a toast confirms it.
                Playlist.PlaybackOrder mode = resolveShuffleMode();
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    mode = Playlist.PlaybackOrder.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, message);
                } else {
                    mode = Playlist.PlaybackOrder.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode;
                String message;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a
                // stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                switch (getRepeatMode()) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Only for the three RINGTONE_TYPE_* values; the name fills the messages shown when a sound
     * cannot be set.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResourceId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResourceId);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * @param ringtoneType A value of RINGTONE_TYPE_RINGTONE, RINGTONE_TYPE_NOTIFICATION or RINGTONE_TYPE_ALARM.
     */
    private void setAsSound(int index, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, a non-live item, then
        // telephony for ringtones only; each failure shows its own toast. Example: a notification
        // sound on a device without telephony passes and is sent to the service.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                            // SetRingtoneService gets the item, the playlist's folder and the
                            // sound type; its answers go to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queuing several toasts.
     */
    private void showToast(String text) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The track index comes from pendingTrackIndex set by applyTrackAsSound; a denied or
        // cancelled request, with empty results, sets nothing.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: granted access retries with the stored code
        // and index, which then runs the storage-permission check; a refusal clears them.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate write-settings permission, so access counts as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by
     * the URL when the item has one, inside R.string.listening_to. Without a title, only the URL is
     * used, or "" is returned if there is none.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: no artist, album "X", year "2001" gives "Song (X, 2001)"; with artist,
                // album and year all empty no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                trackText = title;
                if (item.hasUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                // Without a title only the uri is used; with neither, the method returns "".
                trackText = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Shared named preferences holding PLAYLIST_MODE and REPEAT_MODE, separate from
     * getPreferences, which keeps this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app571636.AudioActivity", MODE_PRIVATE);
    }
}
