/*
 * Shows a radio-style playlist in a RecyclerView and drives an AudioService and an
 * AudioCacheService from it, updating the on-screen controls from the local broadcasts those
 * services and Radio164269_PlaylistManager send. onCreate either asks the playlist manager to load
 * or expand the saved playlist, or builds the built-in playlist directly from resource arrays.
 * PlaylistManagerReceiver then adopts the manager's current playlist, merges it with whatever the
 * audio service already holds and refreshes the adapter. onStart binds both services and registers
 * three local receivers, and onStop undoes each step and saves the playlist. The playlist and
 * audioService fields are shared by every callback, and audioService stays null until
 * onServiceConnected runs, so most methods check it first. Track details use two managed dialogs:
 * id 3 shows progress while a lookup runs, and id 2 shows the result.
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

public class Radio164269 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a later
     * now-playing text may replace a blank title.
     */
    private String statusText;
    private int toolbarSwatchColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo, and both share paths use it to
     * name the app when no track text is available.
     */
    int appNameResId = -1;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Action code of a ringtone, notification or alarm request (1, 2 or 3, the same numbers as the
     * context-menu groups), kept across the asynchronous permission and settings round trips; -1
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row that the pending permission request applies to; -1 when none. Each path that
     * finishes or abandons a request resets both fields together.
     */
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors, which onCreate calls, replaces it with the toolbar
     * theme's text colour or a colour reported by onToolbarSwatchReady.
     */
    private int colorPrimary = -536870913;
    private int colorSecondary = -536870913;
    /**
     * True only between onServiceConnected and a disconnect or onStop; playTrackAt checks it to
     * decide between binding and updating the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt do not bind twice; onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * The ringtone, notification and alarm flags gate both the context-menu entries and their
     * handling in onContextItemSelected; nothing in this class changes them after this
     * initialisation.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * True when the playlist resources can be expanded; it decides between loading through the
     * playlist manager and building the built-in list, and it gates saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the audio service are ready; onCreate
     * clears it, and each auto-play attempt clears it again.
     */
    private boolean autoPlayPending;
    /**
     * Phase of the blink: each titleBlinker tick shows or hides the time view according to this
     * flag and then flips it.
     */
    private boolean titleBlinkState = false;
    /**
     * Created when the activity is constructed, so runnables posted here run on the UI thread;
     * lookup results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistCacheSyncTask cacheTask;
    private static boolean firstLaunch = true;
    /**
     * Set when the refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu checks it, and it is saved across configuration changes.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh menu item in the menu; it is set only for expandable playlists and
     * survives configuration changes through the saved state.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either in refreshPlaylistAdapter or in onServiceConnected, whichever finds both
     * playlist and service first.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 is meant to be visible; the OK button and cancelling clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private AudioCacheApi cacheListener;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running metadata lookup; onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose details are being fetched. It is saved in onSaveInstanceState while a lookup is
     * in flight, so a recreated activity can restart the lookup through dialog 3.
     */
    AudioItem pendingTrackItem;
    /**
     * Restored from the "LastBad7Html" key and compared by isNewHtml to decide whether a live
     * stream gets a new lookup.
     */
    volatile String lastBadHtml;
    private boolean retainingConfig;

    /**
     * Convenience function to return the preferences
     */
    private SharedPreferences getPrefs() {
        // The named preference file holds the shuffle and repeat modes; the list position and
        // player state go to getPreferences instead, which is a separate per-activity file.
        return getSharedPreferences("com.mivorio.dev241078.app571636.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: saved preference, then this playlist's order, then the service's, then
     * SEQUENTIAL. For example, with nothing saved and no playlist yet but a bound service set to
     * SHUFFLE, the result is SHUFFLE.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored text is not a PlaybackOrder
        // constant name.
        Playlist.PlaybackOrder shuffleMode = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * OFF when nothing has been saved; like getPlaylistMode, valueOf throws on a stored text that
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Scrolls to the first fully visible row that saveListState recorded, or to row 0 when nothing
     * was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a manual refresh, so the list position survives both leaving
     * the screen and rebuilding the playlist.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example on an empty list,
            // and it is stored as 0 so restoreScrollPosition gets a usable index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // persistent instance state
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI updates: true only when the service is bound and holds a playlist that
     * isSameAs this screen's one. Broadcasts and control states from another playlist are ignored
     * through it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the view up lazily and caches it, so calls made before the layout holds the view
     * simply do nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the code and row first, so the permission callback can pick them up. If the storage
     * permission is missing, it either explains why (confirm dialog) or asks directly. If it is
     * already granted, the sound is set at once, for example code 2 with row 5 calls
     * setMediaAsSound(5, TYPE_NOTIFICATION).
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        // shouldShowRequestPermissionRationale is true after an earlier denial, so the explanation
        // appears only then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // The positive button asks again using the stored code, and the
                                // result arrives in onRequestPermissionsResult. The negative
                                // button abandons the request and clears both fields.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio164269.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface thisDialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation is needed here; the grant or denial comes back through
                // onRequestPermissionsResult with this same request code.
                ActivityCompat.requestPermissions(Radio164269.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Same code-to-type mapping as onRequestPermissionsResult and the context-menu groups
            // 1 to 3; any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing asynchronous is pending in this branch, so the request state is cleared
            // right away.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Makes row pos current in the playlist and, when the adapter has that item and the service is
     * bound, hands the playlist to the service and starts it with a PLAY intent carrying the
     * index. The current index changes even when the service is missing, so the list reflects the
     * choice.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(pos) : null;
        // No service means nothing is sent; the index set above still lets a later play button
        // press start from this row.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The value 3 is assigned wherever this class hands the service a playlist, and it
            // matches the PLAYER_TYPE extra sent in onStart and onClick.
            audioService.playerType = 3;
            audioService.setPending(false);

            // Send the PLAY intent with TRACK_INDEX
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", pos);

            startService(playIntent);

            // updatePlaybackUi sets the title only when this cached view is null, so dropping it
            // makes the next update pull the new track title from the service.
            trackTitleView = null;

            // When not yet bound, binding is requested and onServiceConnected refreshes the UI
            // once the connection arrives.
            if (!serviceBound) {
                // bind to the service
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows pause only while the service is playing this screen's playlist and play otherwise, so
     * once both views are found exactly one of them is visible. A true argument is overridden when
     * the service plays another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // only show paused button if it's the current playlist's song
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for a track. With a title it is "title (album, artist, year)" with
     * empty parts skipped, then the URI when hasUri is true. Without a title the URI alone is
     * used. For example, title "Song", artist "Band", year "1999", URI "song.mp3" gives "Song
     * (Band, 1999) song.mp3", which is passed to the listening_to string. A null item or all-empty
     * fields give "".
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            final boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                // get a description of the currently playing song
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // present; with none of them the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                } else {
                    description = title;
                }
                // The URI is separated from the earlier text by one space, and that space is added
                // only when some text precedes it.
                if (item.hasUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The description is wrapped in the listening_to string only when it is not empty.
        String finalDescription = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return finalDescription;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved instance state still
     * carries the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers the back key and touches outside the dialog, which reach neither button.
     */
    private void showConfirmDialog(String message,
                                                  DialogInterface.OnClickListener listener,
                                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, accepting a cached copy no
     * older than cacheAge milliseconds. PlaylistManagerReceiver reacts to the manager's
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long cacheAge) {
        // load the saved playlist contents
        Intent loadIntent = new Intent("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.action.LOAD", null, this, Radio164269_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio164269_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
        startService(loadIntent);
    }

    /**
     * Builds a fresh playlist from the asset folder with the current shuffle and repeat modes,
     * hands it to the manager through the static setter, and sends EXPAND with the resource array
     * ids. The refresh progress then shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        final String playlistAssetFolder = "Radio164269/radio_playlist_9";
        final String saveFile = "Radio164269_playlist.json";
        final Context context = this;
        final Class pmClass = Radio164269_PlaylistManager.class;

        // expand playlist from resources
        Intent expandIntent = new Intent("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.action.EXPAND", null, getApplicationContext(), pmClass);
        Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // The builder takes the context; the track data itself travels as resource ids in the
        // intent below.
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(context);
        pb.assetFolder = playlistAssetFolder;
        pb.expandMode = expandMode;
        pb.playbackOrder = getPlaylistMode();
        pb.repeatMode = repeatMode;
        // The id is this class's name, the same id the built-in path in onCreate gives its
        // playlist.
        pb.id = getClass().getName();
        Playlist currentPlaylist = pb.build();
        // The intent carries only ids and flags, so the playlist object is handed over through
        // this static slot, and it must be set before startService below.
        Radio164269_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164269_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164269_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164269_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164269_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", saveFile);
        // Asks the manager to write the expanded result to the same file that loadPlaylist and
        // savePlaylist use.
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the progress now, or marks it pending if the menu has not been created yet.
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, then restores the
     * scroll position and handles pending auto-play. Auto-play is attempted only when both
     * playlist and service exist; otherwise the request waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The activity is passed three times, as context, row-click listener and track-menu
        // listener, because it implements both adapter interfaces.
        if (recyclerView.getAdapter() == null) {
            // set the adapter to display the data
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio164269);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after every adapter update, so a reloaded playlist opens at the saved row.
        restoreScrollPosition();

        // Without both a playlist and a service, autoPlayTrack and autoPlayPending stay set for
        // onServiceConnected to consume.
        if (playlist != null && audioService != null) {
            // auto-play?
            if (autoPlayTrack >= 0) {
                // Playback starts only when the service is stopped, or paused on a different
                // playlist; a service paused on this same playlist keeps its position instead of
                // jumping to the requested row.
                boolean isPlaying = false;
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean currentIsPending = playlist.isSameAs(currentPlaylist);
                // For example, a service paused on another screen's playlist has currentIsPending
                // false and is taken over, while a playing service is left alone.
                if (audioService.isStopped()) {
                    isPlaying = true;
                } else if (audioService.isPaused() && !currentIsPending) {
                    // auto-play requested and the paused playlist is different; play requested
                    isPlaying = true;
                }

                if (isPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the launching intent's request is
                // acted on at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = false;
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean currentIsPending = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped()) {
                    isPlaying = true;
                } else if (audioService.isPaused() && !currentIsPending) {
                    // auto-play requested and the paused playlist is different; play requested
                    isPlaying = true;
                }

                if (isPlaying) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Reached only after one of the two auto-play branches; the early return above leaves
            // it untouched when nothing was pending.
            autoPlayPending = false;
        }
    }

    /**
     * Refreshes title, elapsed time, progress ticker and play/pause buttons, but only while the
     * service holds this screen's playlist; otherwise the controls keep whatever they show.
     */
    private void updatePlaybackUi() {
        // isPlayingCurrentPlaylist already checks audioService for null, so the first test only
        // returns earlier.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // update the UI with status info for the currently playing track
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                // -1 means the service has no position, and the time shows "0:00" for it.
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    setCurrentTimeText("0:00");
                }
                // The progress ticker is started only while playing; a paused or preparing service
                // shows a fixed time.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Starts the once-a-second progress ticker, which keeps posting itself
                        // only while the service is playing. A pending tick is removed first.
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
     * True for a non-null value that differs from lastBadHtml; null gives false. onPrepareDialog
     * uses it to choose between a new live-stream lookup and the fallback runnable.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Receives a finished lookup and shows dialog 2 from the UI thread. The task and pending item
     * are cleared at once, outside the runnable, so an onSaveInstanceState in between does not
     * store a request that has already been answered.
     */
    void showTrackInfo(final AudioItem item, final AudioInfo result) {
        // Cleared before posting, as prepareTrackInfo does, so a recreated activity does not start
        // this lookup again.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Dialogs have to be touched on the UI thread, and the handler was created there.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // AudioInfo.empty() is compared by reference, so only that exact object counts
                    // as no result; any other object supplies a song title and listener figures.
                    if (result != null && result != AudioInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song, for example "Station", blank line, "Track A"; otherwise
                        // the item title alone.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline (any non-zero online value counts as
                        // online), current and unique listeners, peak, maximum and bitrate.
                        shoutcastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Empty listener text hides the listener row in onPrepareDialog.
                    trackInfoShoutcast = shoutcastInfo;
                    // A lookup result carries no artist, album or year, so these rows are blanked
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top instead of an older scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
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
        // Before onCreateDialog has inflated dialog 2, trackInfoView is null and nothing is
        // scrolled.
        if (trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                scroller.scrollTo(0, trackInfoScrollY);
            }
        }
    }

    /**
     * The lookup has answered: its task and pending item are dropped, as in showTrackInfo, so a
     * saved state does not start it again.
     */
    void prepareTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with the audio service's state, in the background. The activity field has to be set before
     * execute, since the task reads everything through it. doInBackground returns whether any
     * record changed, and onPostExecute then redraws the list. onStop cancels the task held in
     * cacheTask.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Assigned by whoever starts the task; it is not set through a constructor.
         */
        Radio164269 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a record is changed, so the list redraws only when something
            // was actually fixed.
            boolean foundStale = false;
            Playlist localPlaylist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task returns false.
            if (localPlaylist != null && activity.audioCacheService != null) {
                final boolean keepCached = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                int max = 0;
                // With the audio service bound, playing and streaming states are corrected too;
                // without it, only the cached flag and file presence are checked in the loop
                // further down.
                if (activity.audioService != null) {
                    // if we are playing this playlist, correct the cache state
                    // to reflect the playback state
                    boolean shouldUpdateState = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem nowPlaying = shouldUpdateState ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    max = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling from onStop stops it
                    // between items.
                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            final boolean isNowPlaying = item.isSameAs(nowPlaying);
                            // fix states
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A flagged record keeps its flag only when caching is enabled, it
                                // has a non-empty file name and that file exists; for example,
                                // with caching turned off the flag is cleared.
                                final boolean isFlagged = cacheItem.cached;
                                if (isFlagged) {
                                    // flagged items need their state and disk file to both exist, otherwise clear the flag bit
                                    boolean isStateExists = keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // The flag is cleared only; the record's state is left as it
                                    // is.
                                    if (!isStateExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        foundStale = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // non-flagged items that are downloaded should exist based on the caching setting
                                    boolean isStateExists = keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // A downloaded record whose file is still present is flagged
                                    // as cached; without the file, or with caching off, its state
                                    // drops to NONE.
                                    if (isStateExists) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    // Counted as a change in both branches, since either the flag
                                    // or the state was written.
                                    foundStale = true;
                                }
                                // Read from the CacheItem fetched before the fixes above, so a
                                // change made above is not seen by this step.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued records start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    // queued items need to be downloaded if autodownload is turned on
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        // Started from the background thread; what happens next is
                                        // up to the cache service.
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // items marked as playing but aren't should be stopped
                                    if (!shouldUpdateState || !isNowPlaying) {
                                        // A record left PLAYING or STREAMING that is not the
                                        // service's current item of this playlist is set to
                                        // STOPPED.
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        foundStale = true;
                                    }
                                }
                            }
                            // fix now-playing state
                            if (shouldUpdateState && isNowPlaying) {
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped service
                                // leaves the state as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                        foundStale = true;
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                        foundStale = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Rewritten even when it already says PAUSED, which still
                                    // counts as a change and triggers a redraw.
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    foundStale = true;
                                }
                            }
                        }
                    }
                } else {
                    // fix items where the state and disk cache models disagree
                    max = activity.playlist.size();
                    // Same flag and file checks as the branch above, without the playback-state
                    // corrections, which need the audio service.
                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                final boolean isFlagged = cacheItem.cached;
                                if (isFlagged) {
                                    // flagged items need their state and disk file to both exist, otherwise clear the flag bit
                                    boolean stateExists = keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!stateExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        foundStale = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // non-flagged items that are downloaded should exist based on the caching setting
                                    boolean stateExists = keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (stateExists) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    foundStale = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return foundStale;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean foundStale = (Boolean)result;
            // A cancelled task or one that changed nothing leaves the list alone; otherwise every
            // row is redrawn so the new cache states show.
            if (!isCancelled() && foundStale) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Hands newList to the service. When the service holds a different copy of the same playlist,
     * the track it is playing is found in newList and made current there. If the service holds an
     * unrelated playlist, it returns before changing anything. The service's playback state is
     * copied into newList whenever the service has a playlist.
     */
    private void mergeWithServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            // A service without a playlist simply receives newList with no index search.
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // equals against this screen's current playlist: when the service already holds
                // that object, the index search is skipped.
                if (!oldList.equals(playlist)) {
                    // only merge versions of the same playlist
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }
                    // find the current song in the new list
                    int playIndex = oldList.getCurrentIndex();
                    // The old index is kept only while it still points at the service's current
                    // item. Otherwise newList is searched by item, then by URI; for example, a
                    // track moved from index 4 to index 2 is found at 2.
                    if (playIndex == -1
                            || !AudioItem.areSame(oldList.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // first, try the primary key
                            playIndex = newList.indexOf(currentTrack);
                            if (playIndex == -1) {
                                // no match, just use the URI
                                playIndex = newList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // Only a valid index is applied; -1, meaning the track is not found, leaves
                    // newList's own current index.
                    if (newList.isValidIndex(playIndex)) {
                        newList.setCurrentIndex(playIndex);
                    }
                }
                // save current playback state to the loaded playlist
                newList.playbackState = audioService.getPlaybackState();
            }
            // notify the service of the playlist change
            audioService.setPlaylist(newList);
            // Same player type value as everywhere else this class hands the service a playlist.
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the order to both this screen's playlist and the service's, which can be a different
     * object, then persists it so getPlaylistMode returns it first. A null or empty message shows
     * no toast, which is the case for the menu items.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist may be this same object, in which case this assignment repeats
        // the one above.
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, the key getPlaylistMode reads first.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is updated through its setRepeatMode method
     * rather than a playlist field; the value is persisted under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the mode even when this screen has no playlist yet.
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

    /**
     * Returns "radio_event": the lower-cased type name followed by "_event".
     */
    private static String getAnalyticsEventName() {
        final String typeName = "Radio";
        return typeName.toLowerCase() + "_" + "event";
    }

    /**
     * Reuses a single Toast and replaces its text, instead of creating a new one per message; null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created with empty text and filled in just below.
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio164269_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * False only on devices that report PHONE_TYPE_NONE; without a TelephonyManager it answers
     * true. A false result blocks setting a ringtone and hides the ringtone menu entry.
     */
    private boolean hasTelephony() {
        final TelephonyManager txManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A null manager counts as having telephony.
        boolean hasTelephony = txManager == null || txManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Stores the action code and row, then asks for confirmation. The positive button opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues from there. The negative button and cancelling clear the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app571636"));
                                // 50 is the request code that onActivityResult handles.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface thisDialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (Marshmallow) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks in order: external storage mounted, playlist present, row valid, not a live stream,
     * and for ringtones a device with telephony. Only after all of them is SetRingtoneService
     * started with the item, the playlist folder and the sound type. Each failed check shows its
     * own long toast.
     */
    private void setMediaAsSound(int trackIndex, int type) {
        // Only the MEDIA_MOUNTED state passes; a read-only mount counts as not mounted.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range row yields null and the could-not-get-item toast instead of an
                // exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams are refused for every sound type, and the toast names that
                    // type.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start ringtone service
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The item goes into the intent as an extra, together with the folder the
                        // service needs to find the audio file.
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three types.
     */
    private String getSoundTypeName(int type) {
        int soundResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundResId);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        boolean retVal;
        retVal = Environment.MEDIA_MOUNTED.equals(state);
        return retVal;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records that
     * onCreateOptionsMenu should expand it once the menu is built.
     */
    private void showRefreshAction() {
        boolean startPending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // the menu isn't ready yet; start once it is created
            startPending = true;
        }
        // Written on both paths, so a visible progress clears any earlier pending request.
        progressStartPending = startPending;
    }

    /**
     * Collapses the progress and cancels any pending request, so a menu created later does not
     * show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * A primaryColor of -1 means no colour was reported, so the toolbar theme's text colour is
     * used; if the theme attribute also resolves to 0, colorPrimary keeps its previous value. The
     * secondary colour is derived from the primary through the theme. Play, pause and stop are
     * then tinted with the primary colour, and the title and time text use it too.
     */
    private void applyThemeColors(int primaryColor) {
        int tempSecondary;
        if (primaryColor != -1) {
            colorPrimary = primaryColor;
        } else {
            tempSecondary = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (tempSecondary != 0) {
                colorPrimary = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, tempSecondary));
            }
        }
        // Resolved again because the first lookup happens only in the -1 branch.
        tempSecondary = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        // Defaults to the primary colour when the theme attribute is missing.
        colorSecondary = colorPrimary;
        if (tempSecondary != 0) {
            colorSecondary = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, tempSecondary), colorPrimary);
        }

        // SRC_IN replaces the icon's colour with the tint and keeps its shape.
        ImageView control = (ImageView)findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(colorPrimary);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(colorPrimary);
        }

        control = (ImageView)findViewById(R.id.stop);
        if (control != null) {
            control.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument goes to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Publishes this screen's playlist through the manager's static slot before sending SAVE,
     * because the intent carries only the file name; swapping the two steps would let the manager
     * save whatever playlist the slot held before.
     */
    private void savePlaylist() {
        // save the playlist and current track pointer on a background thread via a
        // service Intent
        Intent saveIntent = new Intent("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.action.SAVE", null, this,
                Radio164269_PlaylistManager.class);
        // Same file name used by loadPlaylist and by the expand request.
        saveIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio164269_playlist.json");
        // set the current playlist for the service to pick up
        Radio164269_PlaylistManager.setCurrentPlaylist(playlist);
        // save the current playlist data
        startService(saveIntent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Keeps the audio service reference and brings the screen in line with it. The steps are: mark
     * as bound, refresh the controls, start blinking if paused on this playlist, give an empty
     * service this playlist or adopt the service's own copy of the same one, then serve pending
     * auto-play requests.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get a reference to the service
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            // mark as bound for other components to test (instead of
            // just checking hard reference
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it reflects what the service held
            // at connection time.
            updatePlaybackUi();

            if (audioService != null) {
                // if currently playing for this playlist, blink "now playing" even when paused
                boolean isCurrentlyPlaying = isPlayingCurrentPlaylist();

                // A paused service on this playlist blinks the time view at once, without waiting
                // for the next state broadcast.
                if (isCurrentlyPlaying
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // mark the track title as blinking
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // The service's reference may come back null, so the reconciliation runs only with
            // both objects present.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPending(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // use the service's copy of the same playlist
                    playlist = currentPlaylist;
                    // Taking the service's copy of the same playlist, just above, means later
                    // index and mode changes here are seen by the service, and the adapter is
                    // pointed at that shared object.
                    audioService.playerType = 3;
                    audioService.setPending(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Unlike refreshPlaylistAdapter, this path plays without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache service is bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast without a null check, so a service that returns a different
            // binder would throw here.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file, then merges this screen's own cache file into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio164269_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates, and drops every broadcast unless
     * the service is playing this screen's playlist. State changes also redraw all rows
     * afterwards, so each row shows its playing state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before the action is read, so a broadcast from another playlist changes
            // nothing here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The PLAYER_TYPE extra is read, but its value does not affect the switch below.
            if ("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                // States other than the four handled below change no controls but still redraw the
                // rows.
                switch (state) {
                    case Preparing:
                        // audioService has already set the new title, set the UI title as well
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing already counts as playing, so the pause button shows before
                        // audio starts.
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing restarts the progress ticker through updatePlaybackUi and stops any
                    // blink, forcing the time visible, since the blink may have left it hidden.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the last time on screen and blinks it instead of clearing it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and time to the start; the seek bar is looked up
                    // lazily because onStop drops the cached view.
                    case Stopped:
                        // reset the controls for the start
                        if (seekBar == null) {
                            seekBar = (SeekBar)Radio164269.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title other than no_track is blanked; for example "Song A" becomes "",
                        // and the next Preparing event sets the new title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // wipe the current title in preparation for the next
                            // preparing event, which sets it right back to normal
                            setTrackTitle("");
                        }
                        break;
                }
                // Every row is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED".equals(action)) {
                // there's a SeekBar view
                if (seekBar != null) {
                    // Sets the seek bar and time text from the same SEEK_POSITION value; without a
                    // seek bar only the text changes. A missing extra gives 0.
                    int msec = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    int msec = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track.
                String value = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.NOW_PLAYING_TEXT");
                // A non-empty text is replaced with "" while the service is stopped and the title
                // is something other than no_track, which keeps the blank end-of-playlist title.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    // don't allow non-empty string to override end-of-playlist "" message
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // For example, after the last track ends the title is "", so a late
                        // now-playing text is blanked as well.
                        value = "";
                    }
                }
                setTrackTitle(value);
            } else if ("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app571636.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app571636.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Each tick flips the time view between visible and invisible. INVISIBLE keeps the view's
     * space in the layout, so nearby controls do not move. Every place that stops the blinker also
     * forces the view visible, since a stop can land on the hidden phase.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A null time view skips the tick, and the phase then stays as it is.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                // The phase flips only after a visibility was applied.
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist, re-apply the saved shuffle and repeat modes, merge it with the service's
     * playlist and refresh the list. NOT_LOADED starts an expansion. An ERROR carrying
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the LOADED case saves right away and restarts the blink; expansion already
            // asked the manager to save.
            if ("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // playlist with the old one; the service is updated only if it had none or held
                // that same playlist.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // save current repeat/shuffle mode preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap, because with nothing saved getPlaylistMode
                // falls back to the old playlist's order.
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio164269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's object becomes this screen's playlist; no copy is made here.
                    playlist = loadedPlaylist; // pointer to loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Merging before refreshing the adapter makes the list show the index that the
                    // service is actually playing.
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Written back at once, so the stored file carries the modes just applied.
                    savePlaylist();

                    // The service may already have received this playlist from
                    // mergeWithServicePlaylist; here it gets it again when it held none or the
                    // same one before the load.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Controls are refreshed after the service update, so isPlayingCurrentPlaylist
                    // sees the new object.
                    updatePlaybackUi();
                    // if currently playing for this playlist, blink "now playing" even when paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // mark the track title as blinking
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist isn't on file yet -- expand it
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering as in the LOADED case: computed before the field is replaced.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // save current repeat/shuffle mode preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio164269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist; // pointer to loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // No save here: the expand request already set SAVE_AFTER_EXPANDING.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when the manager had no playlist to hand over, so the progress does
                // not stay visible.
                hideRefreshAction();
            } else if ("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status =
                        intent.getStringExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status text that is not a PlaylistStatus name.
                    final PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        // Only an expansion failure needs the progress hidden; other statuses are
                        // ignored.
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

    /**
     * One progress tick: reads the service position, updates the seek bar when it exists and the
     * time text, and reposts itself one second later while the service is still playing.
     * updatePlaybackUi starts the chain, and onStop removes it from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means no position; the seek bar receives it as it is, and ProgressBar
                    // clamps it to its minimum, while the text shows "0:00".
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // With a seek bar, the next tick is posted on the seek bar; onStop nulls the
                    // seek bar field but removes callbacks only from the time view.
                    if (audioService.isPlaying()) {
                        // update every second while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text changes, and the next tick is posted
                    // on the time view.
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update every second while playing
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Supplies the layout for the superclass.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the list
     * is created before any playlist can reach the adapter, and saved track-info state is restored
     * before the playlist source is chosen, because the load age depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass calls setContentView, so the views below exist.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio164269_activity_title);

        // The stub takes the radio controls layout; if inflation yields nothing, the stub is
        // hidden instead.
        final ViewStub musicControlsStub = ((ViewStub)findViewById(R.id.music_controls));
        if (musicControlsStub != null) {

            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep the id from its own layout file.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View inflatedControls = musicControlsStub.inflate();
            if (inflatedControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, which lets it skip re-measuring itself on
        // adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; later recreations start from -1 again.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameRes(this);
        }

        // true if track info was showing or being fetched
        boolean trackInfoRequested;
        // A saved lookup in progress (GettingTrackInfo) counts as requested, just like an open
        // dialog.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when the key is absent, which means no lookup was in
            // flight.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored title text is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags come back so onCreateOptionsMenu keeps the item and restarts its
            // progress after rotation.
            progressStartPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; refreshPlaylistAdapter or onServiceConnected plays this
            // row once, whichever is ready first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit row from the intent starts playback in onCreate.
        autoPlayPending = false;

        // When the manager is already loading, for example after a rotation during a load, no new
        // request is sent and the pending answer is left for the receiver registered in onStart.
        if (!Radio164269_PlaylistManager.isLoading(this)) {
            // Expandable is decided from the track type and file arrays.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio164269_track_types,
                            R.array.Radio164269_track_files);
            // Expandable playlists are loaded through the manager, and the refresh action is
            // offered.
            if (playlistExpandable) {
                // load playlist async via service so we can modify it later
                needRefreshAction = true;
                // Cached playlists up to one day old are
                // loaded. The age is 0 when track-info state came back with the saved state.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // just use the integrated playlist
                final String playlistAssetFolder = "Radio164269/radio_playlist_9";
                // The built-in path builds the list synchronously from the resource arrays, with
                // the same folder, modes and id as expandPlaylist, and skips the manager and
                // saving.
                final Context context = this;

                Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(context);
                pb.assetFolder = playlistAssetFolder;
                // withResources returns the builder that is configured and built below.
                Playlist.PlaylistExpander tracksBuilder = pb.withResources(this, R.array.Radio164269_track_files, R.array.Radio164269_track_titles, R.array.Radio164269_track_descriptions, R.array.Radio164269_track_types);
                tracksBuilder.expandMode = expandMode;
                tracksBuilder.playbackOrder = getPlaylistMode();
                tracksBuilder.repeatMode = repeatMode;
                tracksBuilder.id = getClass().getName();
                // The adapter can be filled at once, since no broadcast is awaited.
                playlist = tracksBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Without saved state the flags are recomputed; with saved state the values restored
            // above are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio164269_track_types,
                                R.array.Radio164269_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows its progress again; it is hidden when PLAYLIST_EXPANDED or
            // an expansion error arrives.
            if (Radio164269_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the contentAdLayout container; onDelayedAdLoad does the same.
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);

        // The current rotation is stored in lastRotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the theme's colours until onToolbarSwatchReady reports real ones.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Id 3 is the indeterminate progress shown while a lookup
     * runs, and cancelling it aborts the lookup. Id 2 is the info dialog; its content view is kept
     * in trackInfoView so onPrepareDialog can fill it each time it opens.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                // Content is fixed here, since the lookup itself starts in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the task and forgets the pending item, so a saved state will
                // not restart it; removeDialog discards the dialog so the next request builds it
                // anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface thisDialog) {
                        // No running task means nothing is cancelled, and the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, because the AlertDialog becomes its host.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface thisDialog, int which) {
                        // Both OK and cancel clear the flag, so a later save does not reopen the
                        // dialog after a rotation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface thisDialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the menu from radio_list_options_menu. Share shows as an action when
     * shareActionVisible is set and is removed otherwise. Refresh stays only when
     * needRefreshAction is set, and a progress requested earlier is started now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retVal = true;
        MenuInflater factory = getMenuInflater();
        factory.inflate(R.menu.radio_list_options_menu, menu);
        // shareActionVisible starts true and is not changed anywhere in this class.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept in refreshMenuItem so showRefreshAction and hideRefreshAction
        // can expand and collapse it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts the progress that showRefreshAction could not show earlier.
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            // Dropping the reference makes the refresh helpers skip the removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant takes the inflater, the menu and a false flag.
        retVal = super.onCreateOptionsMenu(factory, menu, false);
        return retVal;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);
    }

    /**
     * Cancels the lookup and drops the pending item and the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Cleared so no callback that runs after destruction reaches the service through this
        // activity.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Fills or starts a dialog each time it is shown. For id 2 each row is shown with its heading
     * and divider when its value is non-empty and hidden as a group otherwise. For id 3 a lookup
     * suited to the item's type is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filled only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Heading, line and text are looked up again for each row, reusing the same three
                // local variables.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll offset is restored only in the description branch, after the
                        // new text is set.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the scroll happens after layout; scrolling before the new
                            // text is measured would be clamped to the old content height.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Id 3 starts the lookup for pendingTrackItem. Live streams get a LiveInfoTask when
            // isNewHtml allows it, and the fallback runnable otherwise. Asset tracks get an
            // AssetInfoTask, and remote tracks a FileInfoTask. Each task result reaches
            // showTrackInfo or the fallback through the listener objects.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are looked up by their server URI rather than a file.
                if (item.type.isLive()) {
                    // live stream: ask the server for its status
                    if (isNewHtml(item.uri)) {
                        // Keeps the item, so a save during the lookup lets it restart after
                        // recreation.
                        pendingTrackItem = item;
                        // The listener is tied to this activity and item; the task is kept so
                        // cancelling can reach it.
                        LiveInfoTask task = new LiveInfoTask(new Radio164269AudioListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Posted rather than run directly, so it runs after dialog preparation.
                        handler.post(new Radio164269TrackInfoFallback(this, item));
                    }
                } else {
                    // Asset and remote files share one listener type and differ only in the task.
                    pendingTrackItem = item;
                    Radio164269TrackInfoListener listener = new Radio164269TrackInfoListener(this, item);
                    // Assets are read through an AssetFileDescriptor opened below.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // include the playlist folder in the asset path
                            String filePath = item.uri;
                            // The playlist's folder is prefixed to the URI, with the built-in
                            // folder used when there is no playlist; for example folder
                            // "Radio164269/radio_playlist_9" and URI "a.mp3" give
                            // "Radio164269/radio_playlist_9/a.mp3". A null or empty folder leaves
                            // the URI alone.
                            String folderPath = playlist != null ? playlist.folder : "Radio164269/radio_playlist_9";
                            if (folderPath != null && !"".equals(folderPath)) {
                                filePath = folderPath + "/" + item.uri;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // On failure the lookup state is cleared, so a save does not restart
                            // it; the progress dialog is removed and a toast names the track.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio164269.this,
                                                getString(R.string.unable_to_get_metadata, item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // have a remote URI -- attempt to connect to the server
                        FileInfoTask task = new FileInfoTask(listener);
                        // Remote files are reached by their URI.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for example after a restore without one, gives the error
                // runnable instead of a lookup.
                if (handler != null) {
                    handler.post(new Radio164269ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Binds the audio service at most once per start and binds the cache service. It registers the
     * three local receivers, each only when its field is null, so a second onStart without an
     * onStop registers nothing twice. It finishes by refreshing the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on each start, so a preference changed elsewhere takes effect on return.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bind to the service
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a playTrackAt call before the connection arrives does not
            // bind again.
            bindRequested = true;
            final Intent startIntent = new Intent("com.mivorio.dev241078.app571636.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; onStop unbinds it every time, which keeps the calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // start listening for announcements
        if (audioServiceReceiver == null) {
            // Receives state, now-playing text, position, track and error broadcasts from the
            // audio service.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows whatever state the service had, in case it connected before this start.
        updatePlaybackUi();
    }

    /**
     * Codes 1 to 3 set the sound for the stored row when the first result is a grant; an empty
     * result, as from an interrupted request, sets nothing. The stored request is cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked, since one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after any result, granted or not.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. If writing is now allowed, the stored
     * request continues with the storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is not used; the permission is checked directly, since that
                // screen's result does not report the grant.
                if (canWriteSettings()) {
                    // Continues only when a code and row were stored before leaving.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        handleStoragePermission(permissionRequestCode, permissionTrackIndex);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * onPause saves the list position, player state and current index into the activity's
     * preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Runs after super.onPause, while the layout manager still reflects the visible rows.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves what onCreate restores: the pending lookup, the dialog flag and fields, the refresh
     * flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save track info if needed by a pending dialog
        if (pendingTrackItem != null) {
            // Stored only while a lookup is in flight; its presence makes onCreate treat track
            // info as requested and load with age 0.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Saved even when null.
        outState.putString("LastBad7Html", lastBadHtml);

        // save track info dialog state in case of rotate/config change
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the stored field value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // save the track info for the last open dialog -- don't fetch it again
        outState.putString("TrackInfoTitle", trackInfoTitle);
        // The fields are saved even when no dialog is open, so a reopened dialog keeps its last
        // content.
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so the refresh item and its progress come back after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart and stops background work: stops the blink and shows the time, saves an
     * expandable playlist unless the manager is already saving, cancels the cache task, unbinds
     * both services, unregisters the receivers, drops cached views, removes the progress ticker
     * and hides the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The time is forced visible, since the blink could stop in its hidden phase.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Skipped while the manager is busy saving, so two saves are not queued.
        if (playlistExpandable &&
                !Radio164269_PlaylistManager.isBusySaving(this)) {
            // save changes to disk
            savePlaylist();
        }
        // Cancelling lets the loop stop at its next check and keeps onPostExecute from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from the service so it can shut down as required
        if (serviceBound || bindRequested) {
            // Unbinds when binding was only requested, too, since bindService registered the
            // connection even before it arrived.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Paired with the unconditional bind in onStart.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // stop listening for announcements
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping cached views makes the lazy lookups find them again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Stops the ticker chain posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Also clears any pending refresh progress.
        hideRefreshAction();
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before delegating, so the flag is in place when the superclass returns.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reports toolbar colours: a swatch other than -1 tints the controls' background, and the
     * primary colour is passed to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // -1 means no swatch, and the background stays unchanged.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // Runs even without a swatch, so the icons still pick up the theme colour.
        applyThemeColors(primaryColor);
    }

    /**
     * Handles the options menu. Refresh, share, stop and go-to-current are marked handled; repeat
     * modes count as handled only with a playlist. Anything not handled goes to the superclass.
     * The message stays null, so mode changes from the menu show no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.PlaybackOrder shuffleMode;
        Playlist.RepeatMode repeatMode;
        String message = null;
        switch (item.getItemId()) {
            // Refresh saves the list position, then rebuilds the playlist from the assets through
            // the manager.
            case R.id.refresh:
                // Saved first, so the rebuilt list reopens at the same row.
                saveListState();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String shareMessage = "";
                AudioItem currentItem = null;
                // Share prefers the service's active track: listening_to with its title, unless
                // the title is empty or no_track, followed by the URI. For example, title "Jazz"
                // with URI "jazz.mp3" gives listening_to("Jazz") plus " jazz.mp3".
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackName);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service, the playlist's current item is described with
                    // describeNowPlaying.
                    currentItem = playlist.getCurrentItem();
                    shareMessage = describeNowPlaying(currentItem);
                }

                // With nothing to describe, the app name fills in.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                // A plain-text send intent lets the user pick any sharing app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // This item shows only the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle cases apply the mode but leave handled false, so the superclass also
            // receives these items.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(shuffleMode, message);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(shuffleMode, message);
                break;
            // Repeat changes need a playlist; without one the item is passed on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays its current
     * index. Pause and stop send the service's actions. Previous and next go through the service
     * when it plays this playlist; otherwise they only move this playlist's pointer. The shuffle
     * indicator toggles the order, and the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS
     * to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Each branch requires a bound service, except previous and next, which fall back to
            // the playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the intent, so the index refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Plays the current index, or 0 without a playlist.
                    playIntent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // is the service playing this playlist?
                if (isPlayingCurrentPlaylist()) {
                    // isPlayingCurrentPlaylist guarantees audioService is non-null here.
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Only the playlist's pointer moves; no playback starts, and the rows are
                    // redrawn to show the new current track.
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
            } else if (viewId == R.id.next) {
                // Mirrors the previous-button handling, with a manual advance instead.
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Passes MANUAL as the advance reason.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                String message;
                // SEQUENTIAL switches to SHUFFLE; any other order switches back to SEQUENTIAL. The
                // toast names the new state.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                String message = null;
                // Reads the saved mode, not the playlist's, to pick the next step in the cycle.
                switch (getRepeatMode()) {
                    case OFF:
                        message =
                                getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }
        }
    }

    /**
     * Row taps play the tapped row; negative positions, such as NO_POSITION from a row being
     * removed, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Guards against a row that is no longer bound.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Handle context menu requests from the adapter
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Builds a row's context menu for a valid row only. The group id encodes the action (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the item id is the row position,
        // which onContextItemSelected uses to find the track.
        if (playlist != null && playlist.isValidIndex(position)) {

            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                // add items that require access to an AudioItem
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // add generic menu items for missing track
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also requires telephony, matching the check in setMediaAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the row. Sound groups first make sure
     * system settings may be written, then the storage permission. Group 6 starts a lookup through
     * dialog 3. Groups 11 to 19 cover downloads, playback, progress reset and deletion. Unknown
     * groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 is not a row, so such an item is handed to the superclass.
        if (itemId != -1) {
            AudioItem item;
            Intent intent;
            // Every handled group returns true, even when its checks prevented any action.
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 check the write-settings grant first; without it the settings
                // screen is requested, and onActivityResult later continues with the storage
                // permission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Share builds the text for the chosen row rather than the playing one.
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            item = playlist.getItem(itemId);
                            if (item != null) {
                                String shareMessage = describeNowPlaying(item);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 6 stores the row's item, then showDialog(3) shows the progress and
                // onPrepareDialog starts the lookup.
                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            // Set before showDialog, because onPrepareDialog reads it to choose
                            // the lookup.
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a non-live downloadable track and plays it afterwards. A PLAY
                // intent for this row, wrapped in a PendingIntent, is given to the cache service
                // along with a playlist-load PendingIntent, so playback can begin once the file
                // exists.
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        // Live streams and items that cannot be downloaded are skipped without a
                        // message.
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLive()) {
                                // only include items that are actually downloadable
                                int requestCode = RequestCodes.next();
                                // The playlist id and the manager's action prefix travel with the
                                // play intent, so the service can find the right playlist after
                                // the download.
                                Playlist pendingList = playlist;
                                String title = item.title;
                                // pass the playlist manager prefix and a load intent so the service can reload the playlist
                                final Intent audioIntent = new Intent("com.mivorio.dev241078.app571636.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                                audioIntent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", itemId);
                                audioIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                                if (pendingList != null) {
                                    audioIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_ID", pendingList.id);
                                }
                                // The manager prefix is taken from
                                // Radio164269_PlaylistManager.getActionPrefix.
                                audioIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_MANAGER_PREFIX", Radio164269_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    audioIntent.putExtra("com.mivorio.dev241078.app571636.extra.TITLE", title);
                                }
                                // The load intent targets the same saved file as loadPlaylist.
                                Intent localIntent = Radio164269_PlaylistManager.createLoadIntent(Radio164269.this, "Radio164269_playlist.json");
                                // A request code separate from the play intent's keeps the two
                                // PendingIntents distinct.
                                PendingIntent pendingIntent = PendingIntent.getService(Radio164269.this, RequestCodes.next(), localIntent, 0);
                                audioIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                                // Flags 0: a matching existing PendingIntent is returned as it is,
                                // not updated.
                                PendingIntent piIntent = PendingIntent.getService(Radio164269.this, requestCode, audioIntent, 0);
                                if (piIntent != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise a DOWNLOAD intent with the autoplay
                                    // extras starts it.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadWithOptions(item.uri, false, true, piIntent);
                                    } else {
                                        // The application context is used for the intent, and the
                                        // URI and autoplay PendingIntent go in as extras.
                                        intent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT", piIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Group 12 downloads without autoplay, again through the bound service or a
                // DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            if (item.isDownloadable()) {
                                if (!item.type.isLive()) {
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, and only while the cache service is bound.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // isCurrentTrack requires both the same playlist and the same index.
                        boolean isPlayingTarget = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingTarget && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            // this is the desired playlist and song
                            audioService.playerType = 3;
                            audioService.setPending(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingTarget = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingTarget && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            // this is the desired playlist and song
                            audioService.playerType = 3;
                            audioService.setPending(false);

                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Group 18 resets saved progress to 0. The current track is stopped first, so
                // playback does not keep advancing the position just cleared; other rows only need
                // the cache service.
                case 18:
                    // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean isPlayingTarget = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingTarget && playlist.isCurrentIndex(itemId);
                        boolean restart = false;
                        if (isCurrentTrack) {
                            // this is the desired playlist and song
                            audioService.playerType = 3;
                            audioService.setPending(false);
                            // Stopped directly on the service, not through an intent, so it takes
                            // effect before the progress is zeroed.
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            restart = true;
                        } else if (audioCacheService != null) {
                            // Without the cache service nothing is reset, and the list is not
                            // redrawn.
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            restart = true;
                        }
                        if (restart) {
                            // force update of list to fix progress data and blinking
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            // Rows are redrawn so the progress and blinking reflect the reset.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass's answer instead of true.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the manager's recorded status
     * decides what happens: EXPANDED expands again, SAVED reloads with a one-day age limit, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built in onCreate and need nothing here.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus pending =
                    Radio164269_PlaylistManager.readStatus(Radio164269.this);
            // readStatus is asked here, and the result picks between expanding again and
            // reloading.
            if (pending == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pending == PlaylistStatus.SAVED) {
                // Same one-day limit as onCreate's normal load.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
