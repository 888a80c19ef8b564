/*
 * Shows a radio track list and drives a separately running audio service, which does the actual
 * playback. In onCreate the list is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by a playlist manager service whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * three receivers, and onStop undoes those steps. Buttons, menu items and context menu entries
 * send intents to the services. AudioServiceReceiver turns the state, position and title
 * broadcasts from the audio service into updates of the controls. Context menu entries also set
 * ringtones after permission checks, share track text, manage cached files and fetch track info,
 * which is shown in progress dialog 3 and then result dialog 2.
 */
package com.mivorio.dev241078.app571636;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself as click listener to the play, pause and stop buttons, and as
 * item-click and track-menu listener to its PlaylistAdapter, so row taps arrive in onItemClick and
 * row menus in onCreateTrackMenu and onContextItemSelected.
 */
public class Radio163957 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.TrackMenuListener {
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppNameRes. It is used for the
     * fallback share text when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * Set in onCreate and read without null checks by playTrack, several context menu actions and
     * the receivers, so none of these may run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Every receiver registration goes through this local manager, so only broadcasts sent inside
     * this process reach the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is null while unregistered. onStart creates and registers one only when its
     * field is null, and onStop unregisters it and nulls the field again, so repeated onStart
     * calls never register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * onStop cancels and clears any running sync, and onPostExecute ignores the result of a
     * cancelled run.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Hold the context menu group (1 ringtone, 2 notification, 3 alarm) and the row while a
     * permission is asked for. -1 means nothing is pending, and every accept, deny or cancel path
     * resets both to -1.
     */
    private int pendingType = -1, pendingTrack = -1;
    private View trackInfoView;
    /**
     * The track info fields are written to the saved state and read back in onCreate, so dialog 2
     * can be filled again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while a track info lookup is running. onSaveInstanceState stores it, and onCreate
     * treats a restored one as a pending lookup.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * A live item whose uri equals this value skips the HTTP lookup and gets empty info instead.
     * It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it. It also
     * decides whether onSaveInstanceState reads the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh entry. While it is null,
     * startRefreshAnimation can only note the request in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the options menu keeps the refresh entry. It is true only for expandable
     * playlists.
     */
    private boolean refreshAction;
    private boolean progressWhenReady;
    /**
     * When true, the list comes from the playlist manager through load or expand broadcasts. When
     * false, it is built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own instance
     * when both are the same playlist, so that both sides then share one object.
     */
    private Playlist playlist;
    /**
     * When set, refreshList or the service connection plays the first track, unless a specific
     * autoPlayTrack takes precedence.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again at the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The last text given to setTrackTitle, even when no view showed it. It is saved with the
     * instance state and compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Read once from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * These views are looked up lazily by the helpers that use them. onStop drops trackTitleView
     * and seekBar, so they are found again after a restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Read from PodcastPreferences in onStart. The intents sent to the service pass the literal 3
     * as player type instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it may still point at the
     * service after a disconnect.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi audioCacheApi;
    /**
     * serviceBound and bindingPending keep bindService and unbindService paired. bindingPending is
     * set before binding, so onStart does not bind again while a connection is still coming, and
     * onStop unbinds if either one is set.
     */
    private boolean serviceBound = false;
    /**
     * Set and cleared with the cache connection, although the cache calls in this class check
     * audioCacheService rather than this flag.
     */
    private boolean cacheBound;
    private boolean bindingPending = false;

    /**
     * With these three false, onCreateTrackMenu adds no ringtone, notification or alarm entries,
     * and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry in the track menu and its handler.
     */
    private boolean shareContextAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean shareActionVisible = true;

    /**
     * The value the blink timer applies on its next tick. It flips on every tick, so the time text
     * alternates between visible and hidden.
     */
    private boolean blinkOn = false;

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The tick does nothing before the time view has been found, so the flag does not flip
            // either until then.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static boolean sEnabled = true;
    /**
     * A single checker shared by all instances. isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Both colours keep this starting value until applyToolbarColor overwrites them with the
     * toolbar text colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own getPreferences store, which keeps the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app571636.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Comes from the "AutoPlayTrack" intent extra, and -1 means none. It is consumed once, by
     * refreshList or by the service connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Created during field initialisation on the main thread, so posted runnables run on the UI
     * thread. onTrackInfoLoaded relies on this when it is called from a background task.
     */
    private final Handler handler = new Handler();

    /**
     * A saved preference wins. Without one, the order comes from the shown playlist, then from the
     * service, and otherwise it is SEQUENTIAL. For example, with nothing saved, no playlist yet
     * and a bound service in SHUFFLE, the result is SHUFFLE.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
        // Only setPlaybackOrder writes this key, and it stores order.name().
        Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            }
            else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            }
            else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * The default is OFF's name, so a missing preference gives OFF. A stored name that matches no
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Maps a RingtoneManager type to its on-screen label. Any other type throws, but the callers
     * pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        final int resId;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * System.canWrite only exists from API 23 on. Older releases grant the settings permission at
     * install, so the result there is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager also counts as having telephony. Only a reported PHONE_TYPE_NONE
     * returns false, and that blocks the ringtone entry on devices such as Wi-Fi-only tablets.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns false while the cache service is unbound or the name is null or empty. Otherwise it
     * checks whether the service's path for that name exists on disk. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean hasCachedFile(String fileName) {
        boolean result = false;
        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            File cachedFile = new File(audioCacheService.getFilePath(fileName));
            result = cachedFile.exists();
        }

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or a missing card makes setAsRingtone refuse.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Most UI updates are gated on this. It needs a bound service and a shown playlist, and the
     * service must be playing from the same playlist by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A colour of -1 means the toolbar theme's text colour is used. If that theme attribute does
     * not resolve, primaryColor keeps its previous value. For example,
     * applyToolbarColor(0xFF000000) tints the play, pause and stop icons and colours the title and
     * time text with that value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts as a copy of primaryColor and is replaced by the theme's secondary
        // text colour only when the theme resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, themeId), primaryColor);
        }

        // Each view is looked up fresh and skipped if absent, because the controls layout is
        // inflated from a ViewStub and may not exist.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, and the manager writes it to the named JSON file. The PLAYLIST_SAVED reply is
     * received but changes nothing.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.action.SAVE",
                null, this, Radio163957_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163957_playlist.json");
        // Must come before startService so the manager finds this playlist when it handles the
        // intent.
        Radio163957_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Aligns other's current index and state with what the service is playing, then makes other
     * the service's playlist. If the service already plays a different playlist (not isSameAs), it
     * returns without handing anything over. If the service has no playlist, other is handed over
     * unchanged.
     */
    private void syncPlaylist(Playlist other) {
        if (audioService != null && other != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.prepare();
                // If the service's list equals the shown one, the index alignment is skipped and
                // only the playback state is copied.
                if (!otherPlaylist.equals(playlist)) {
                    if (!otherPlaylist.isSameAs(other)) {
                        return;
                    }

                    // The service list's own index is trusted only if the item at that index is
                    // the item the service is actually playing.
                    int index = otherPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(otherPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // For example, if the service list points at index 4 but the current item
                        // differs, the index becomes -1. The current item is then searched in
                        // other by item and then by uri, and if it is found at 2, other is set to
                        // 2.
                        index = -1;

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            int i = other.indexOf(audioItem);
                            if (i != -1) {
                                index = i;
                            }
                            else {
                                index = other.indexOfUri(audioItem.uri);

                            }
                        }
                    }

                    // An index that is still -1, or out of range, leaves other's current index
                    // unchanged.
                    if (other.isValidIndex(index)) {
                        other.setCurrentIndex(index);
                    }
                }

                other.playbackState = audioService.getPlaybackState();
            }

            // Each handover also sets the player type to 3, the same value that the PLAY and START
            // intents carry.
            audioService.setPlaylist(other);
            audioService.playerType = 3;
        }
    }

    /**
     * Acts only when this playlist is the one the service holds. It shows the position (0:00 when
     * there is none or playback is inactive), fixes the buttons, and starts the one-second
     * progress ticks while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean playing = audioService.isActive();
            if (playing) {
                // The title is fetched only while no title view is cached. trackInfoTitleViewReset
                // clears the cache after playTrack, so the next update writes the new track's
                // title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                // A position of -1 means none, and 0:00 is shown instead.
                int currentMs = audioService.getPosition();
                if (currentMs != -1) {
                    setCurrentTime(TimeFormatter.format(currentMs));
                }
                else {
                    setCurrentTime("0:00");
                }

                // isActive may be true while paused. Only actual playback reschedules the tick,
                // and removeCallbacks first keeps repeated calls from stacking posts.
                playing = audioService.isPlaying();
                if (playing && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            // The buttons follow isPlaying, so a paused track shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of the two buttons is visible. A true argument is ignored while another playlist
     * is the one playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blink timer toggles the time text while playback is paused.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    
    /**
     * Visibility is restored here because the timer may have stopped on a hidden tick. Without a
     * time view nothing is stopped.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is found on first use and then cached. The text is silently dropped if the layout
     * has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no view exists, so the saved state and the stop handling
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Clearing the cached view makes the next updateNowPlaying fetch and show the service's track
     * title.
     */
    private void trackInfoTitleViewReset() {
        trackTitleView = null;
    }

    /**
     * Resets both the seek bar and the time text to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Checks in this order: external storage mounted, playlist present, row valid and item
     * present, not a live stream, and for ringtones a phone radio. Each failure shows its own
     * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream cannot be turned into a sound file, so its label is inserted
                    // into the refusal message.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The type and row are remembered, and OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult then continues the chain, while cancel or the
     * negative button drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for the package named in this URI.
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app571636"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, and the which argument tells them apart.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The type 1, 2 or 3 also serves as the permission request code, which
     * onRequestPermissionsResult maps back to a ringtone type. With storage already granted, the
     * ringtone is set at once and the pending pair is cleared.
     */
    private void checkStoragePermissionAndSet(int type, int position) {
        pendingType = type;
        pendingTrack = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, a rationale dialog is shown first, and only its OK
            // button triggers the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the type at this point, so the request
                                // code again matches the ringtone type.
                                ActivityCompat.requestPermissions(Radio163957.this, new String[] { WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            }
            else {
                // The pending pair stays set so that onRequestPermissionsResult knows which row to
                // use.
                ActivityCompat.requestPermissions(this, new String[] { WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Maps 1 to ringtone, 2 to notification sound and 3 to alarm. Any other type sets
            // nothing, but the pending pair is still cleared.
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

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the text instead of queueing separate
     * toasts. Null or empty messages show nothing.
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

    private Toast toast = null;

    /**
     * Pushes the mode to the service, the shown playlist and the preferences, so later loads pick
     * it up through getRepeatMode. commit writes synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }

        if (playlist != null) {
            playlist.repeatMode = rm;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates both the shown playlist and the service's playlist object, which may be the same
     * object or two different ones, and then stores the order's name for getPlaybackOrder.
     */
    private void setPlaybackOrder(final Playlist.PlaybackOrder order, final String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist syncPlaylist = null;
        if (audioService != null) {
            // The service's list is changed even when it is a different playlist from the one
            // shown.
            syncPlaylist = audioService.getPlaylist();
        }
        if (syncPlaylist != null) {
            syncPlaylist.playbackOrder = order;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Request 50 comes from the write-settings screen. The result code is not consulted and the
     * permission is checked again instead, and if it is granted the chain continues to the storage
     * check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        checkStoragePermissionAndSet(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands the manager an empty playlist template with asset folder, order, repeat mode and id.
     * The manager fills it from the four resource arrays, saves it to the JSON file and broadcasts
     * PLAYLIST_EXPANDED. The refresh animation started here stops on that broadcast or on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio163957_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.assetFolder = "Radio163957/radio_playlist_6";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        // The id is this activity's class name, the same value that onCreate gives to a directly
        // built playlist.
        expander.id = getClass().getName();
        Radio163957_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio163957_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio163957_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio163957_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio163957_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", "Radio163957_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Without a menu item yet, this only records the request in progressWhenReady.
        startRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio163957_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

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
     * The shared parentChecker answers whether the parent screen can be reached, using the
     * "material" key.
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
     * Creates the adapter on the first call and otherwise only swaps in the current playlist, then
     * restores the saved scroll position. A pending autoplay starts only if the service is
     * stopped, or is paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter gets this activity as both row-click and menu listener, plus the radio row
        // layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio163957));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            // For example, with autoPlayTrack 3 and the service paused on this same playlist,
            // nothing plays, but autoPlayTrack still becomes -1 so it is not retried.
            if (autoPlayTrack >= 0) {
                final Playlist syncPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(syncPlaylist);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                final Playlist syncPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(syncPlaylist);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            else {
                // Without any autoplay request the method ends here.
                return;
            }

            // Reached only after an autoplay branch has run, so both kinds of request are consumed
            // together.
            pendingAutoPlay = false;
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is, together with the playlist's
     * playback state and current index, in the activity's private preferences.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The state is stored by enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the scroll position is restored. The stored state and track are not read back here.
     */
    private void restoreListIndex() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and starts a PLAY
     * intent with the index. If the adapter has no item at that index, nothing is sent, but the
     * playlist's index has already changed.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                // The playlist is given to the service before the PLAY intent, so the index refers
                // to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setPending(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", index);
                startService(intent);
                trackInfoTitleViewReset();

                // When not bound yet, the same intent is used to bind. onServiceConnected then
                // refreshes the screen, and bindingPending prevents onStart from binding a second
                // time.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Both callbacks arrive on the main thread, so the fields they set need no locking.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may yield null, which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // A service with no playlist or an empty one receives this one. A service holding the
            // same playlist makes this activity adopt the service's instance, so index and state
            // are shared. A different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPending(false);
                }
                else {
                    if (playlist.isSameAs(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.playerType = 3;
                        audioService.setPending(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }

                // An autoplay request from the intent or from pendingAutoPlay is carried out once
                // here and then cleared, because now the service is available to play it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value, and bindingPending
            // stays as it was until onStop.
            serviceBound = false;
        }
    };

    /**
     * The manager loads the JSON file only if it is younger than lastLoadThresholdMillis.
     * Otherwise it broadcasts PLAYLIST_NOT_LOADED, and the receiver expands the playlist again.
     */
    private void loadPlaylist(long lastLoadThresholdMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.action.LOAD",
                null, this,
                Radio163957_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME",
                "Radio163957_playlist.json");
        // onCreate passes one day, or 0 while a track info dialog is shown or pending.
        loadIntent.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS", lastLoadThresholdMillis);
        startService(loadIntent);
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected, then the activity's own cache file is merged into it
            // and removed.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio163957_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Reads the position every second while playing by reposting progressRunnable to itself. With
     * a seek bar it moves the bar as well as the time text, and otherwise it posts through the
     * time view.
     */
    private void updateProgress() {
        if (audioService != null) {
            if (seekBar != null) {
                int currentMs = audioService.getPosition();
                // -1 means the service has no position, so 0:00 is shown.
                if (currentMs != -1) {
                    seekBar.setProgress(currentMs);
                    setCurrentTime(TimeFormatter.format(currentMs));
                }
                else {
                    seekBar.setProgress(currentMs);
                    setCurrentTime("0:00");
                }

                // The next tick is posted only while playing, so pausing or stopping ends the loop
                // by itself.
                final boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                int currentMs = audioService.getPosition();
                if (currentMs != -1) {
                    setCurrentTime(TimeFormatter.format(currentMs));
                }
                else {
                    setCurrentTime("0:00");
                }

                final boolean playing = audioService.isPlaying();
                if (playing) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    }

    /**
     * A field so that the same Runnable can be removed again with removeCallbacks in
     * updateNowPlaying and onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Builds the controls and list, restores saved dialog and refresh state, and reads an autoplay
     * request. It then picks the playlist source, and finally sets up volume keys, ads and toolbar
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio163957_activity_title);
        // Inflates the radio controls into the stub's place. If inflation yields nothing, the stub
        // is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up and wired only if the controls layout provided it.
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

        // The list always uses a linear layout manager. saveListIndex and restoreListIndex depend
        // on this instance.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, since the field starts as -1.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameRes(this);
        }

        // True when dialog 2 was showing or a lookup was still running. It sets the playlist load
        // age to 0 below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                // A lookup that was in progress counts as pending, so the restored dialog 3 can
                // restart it.
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is put back into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // AutoPlayTrack is -1 when the extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is already busy with this playlist, no new load is started and its
        // broadcasts are awaited instead.
        if (!Radio163957_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio163957_track_types,
                    R.array.Radio163957_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // For example, on a fresh start with no dialog, a saved playlist younger than one
                // day is reused.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // For a non-expandable playlist, the resource arrays are read directly and the
                // list is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetFolder = "Radio163957/radio_playlist_6";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio163957_track_files,
                        R.array.Radio163957_track_titles,
                        R.array.Radio163957_track_descriptions,
                        R.array.Radio163957_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.playbackOrder = getPlaybackOrder();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        }
        else {
            // After a restart without saved state, the flags are recomputed. With saved state they
            // were already restored above.
            if (savedInstanceState == null) {
                refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio163957_track_types,
                        R.array.Radio163957_track_files);
            }

            // If an expansion is running, the spinner is shown again until PLAYLIST_EXPANDED
            // arrives.
            if (Radio163957_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the row. onContextItemSelected
     * decodes both.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                // The info entry is added only for a real item. A null item only gets a generic
                // header.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true for every action group it knows. Unknown groups and a -1 row go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // Every item this class adds carries a row index, so -1 marks an item from elsewhere.
        if (index != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 ask for the write-settings permission first when needed, and the
                // storage permission after that. Both paths end in setAsRingtone.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Builds share text for the row. If none can be built, it falls back to "listening
                // to" plus the app name.
                case 4:
                    if (shareContextAllowed) {
                        String text = null;

                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);
                                // buildNowPlayingText returns an empty string when the item has
                                // neither title nor uri.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(Radio163957.this, appNameResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(Radio163957.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Radio163957.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);                        
                        }
                    }
                    break;

                // Remembers the item and opens progress dialog 3, whose onPrepareDialog starts the
                // actual lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads only files that are downloadable and not live. It calls the bound
                // cache service directly, or starts it with a DOWNLOAD intent when unbound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service and does nothing without it.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Stop and pause act only on the row this playlist is currently playing in the
                // service.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setPending(false);
                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setPending(false);
                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Download then play: a PLAY intent with row index, player type, playlist id,
                // manager prefix and title is wrapped in a PendingIntent for the cache service to
                // fire when the download completes.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code. PendingIntents that
                            // differ only in extras would otherwise be treated as the same one,
                            // and the later one would reuse the earlier one's extras.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String titleHint = audioItem.title;
                            Intent autoPlayIntent = new Intent(
                                    "com.mivorio.dev241078.app571636.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio163957_PlaylistManager.getPrefix());
                            if (titleHint != null && !titleHint.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev241078.app571636.extra.TITLE", titleHint);
                            }
                            // A second PendingIntent lets the audio service reload this playlist
                            // from its JSON file before playing.
                            Intent loadIntent = Radio163957_PlaylistManager.buildLoadIntent(this, "Radio163957_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                    requestCode, autoPlayIntent, 0);
                            // A null PendingIntent shows the service error toast instead.
                            if (autoPlayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.uri,
                                            false, true,
                                            autoPlayPendingIntent);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Both groups play the row like a tap on it.
                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Resets the stored progress of the row to zero. If the row is the one playing,
                // playback stops first. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setPending(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }

                            handled = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every known group ends here, even if its preconditions failed and it did nothing.
            return true;
        }

        // Reached only for a -1 row.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the "listening to" text from title, the present ones of album, artist and year in
     * parentheses, and the uri. For example, title "A", album "B", year "1999" and uri "u" give "A
     * (B, 1999) u" inside the listening_to string. No title means just the uri, and with neither
     * the result is "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String payload = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String prefix = title;
                // Only non-empty parts are joined with ", ", so no stray separators appear.
                if (hasAlbum || hasArtist || hasYear) {
                    prefix = title + " (";
                    if (hasAlbum) {
                        if (hasArtist) {
                            if (hasYear) {
                                prefix += album + ", " + artist + ", " + year;
                            }
                            else {
                                prefix += album + ", " + artist;
                            }
                        }
                        else {
                            if (hasYear) {
                                prefix += album + ", " + year;
                            }
                            else {
                                prefix += album;
                            }
                        }
                    }
                    else {
                        if (hasArtist) {
                            if (hasYear) {
                                prefix += artist + ", " + year;
                            }
                            else {
                                prefix += artist;
                            }
                        }
                        else {
                            if (hasYear) {
                                prefix += year;
                            }
                        }
                    }

                    prefix += ")";
                }

                // The uri is added after a space.
                if (item.hasUri()) {
                    if (prefix.length() > 0) {
                        prefix += " ";
                    }
                    prefix += item.uri;
                }

                payload = prefix;
            }
            else {
                // Without a title the uri alone is used, if it has one.
                String urlString = item.uri;
                if (urlString != null && urlString.length() > 0) {
                    payload = item.uri;
                }
            }
        }

        // The formatted string is applied only to a non-empty payload, so callers can test for ""
        // to choose their fallback.
        String text = payload.length() > 0 ? getString(R.string.listening_to, payload) : "";
        return text;
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Runs off the main thread and only reads the service objects. It returns whether any
         * cache entry changed, so the list is redrawn just then.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // The cache and auto-download switches are read once per run.
                final boolean cachePolicy = CachePolicy.isCacheEnabled();
                final boolean autoCache = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Without the same playlist in the service, the empty sentinel item is used,
                    // so no row counts as current.
                    final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current;
                    if (sameList) {
                        current = audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }

                    final int n = playlist.size();
                    // Cancellation is checked before each row, so onStop's cancel ends the loop
                    // early.
                    for (int i=0; i<n && !isCancelled(); i++) {
                        AudioItem pi = playlist.getItem(i);
                        if (pi == null) continue;
                        final String key = pi.uri;
                        final boolean isCurrent = pi.isSameAs(current);
                        // Rows without a cache entry skip the flag and state fixes, but the
                        // current row may still get its state below.
                        if (audioCacheService.hasItem(key)) {
                            final CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            // A row marked as cached loses the flag when caching is off or its
                            // file is gone.
                            if (cacheItem.cached) {
                                if (!(cachePolicy && hasCachedFile(cacheItem.fileName))) {
                                    audioCacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachePolicy && hasCachedFile(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(key, true);
                                }
                                else {
                                    audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The state comes from the cacheItem fetched at the start of this row,
                            // not from a fresh lookup.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, queued rows start downloading unless they are
                            // live or cannot be downloaded.
                            if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                if (pi.isDownloadable() && !pi.type.isLive()) {
                                    audioCacheService.downloadFile(pi.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // Any row still marked as playing or streaming but no longer
                                // current is set to STOPPED.
                                if (!sameList || !isCurrent) {
                                    audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row's state mirrors the service: streaming, playing or
                        // paused. Any other service state leaves the entry untouched.
                        if (sameList && isCurrent) {
                            CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;
                            boolean skip = false;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (audioService.isPaused()){
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                // For example, a service that is stopped but not paused sets skip,
                                // and the entry keeps whatever state it had.
                                skip = true;
                            }

                            if (!skip) {
                                audioCacheService.setItemState(key, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the cached flag is reconciled, with the same
                    // file checks as above.
                    final int n = playlist.size();
                    for (int i=0; i<n && !isCancelled(); i++) {
                        AudioItem pi = playlist.getItem(i);
                        if (pi == null) continue;
                        final String key = pi.uri;
                        if (audioCacheService.hasItem(key)) {
                            final CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            if (cacheItem.cached) {
                                if (!(cachePolicy && hasCachedFile(cacheItem.fileName))) {
                                    audioCacheService.setItemFlag(key, false);
                                }
                                else {
                                    // A cached row whose file is still valid needs no change and
                                    // is skipped without setting changed.
                                    continue;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachePolicy && hasCachedFile(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(key, true);
                                }
                                else {
                                    audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                // Rows in other states are left alone.
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cache = audioCacheService;
            }

            return changed;
        }

        /**
         * Runs on the main thread, so the adapter can be notified here.
         */
        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Routes the control buttons and the shuffle and repeat indicators by view id. Play, pause and
     * stop need the bound service and are silently ignored without it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While this playlist is playing, prev and next go to the service. Otherwise only
                // the playlist's selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // for the new state.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Loads the ad into the content ad layout again when the superclass signals the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private int swatchColor;

    /**
     * A swatch of -1 keeps the controls background. The title colour is applied in every case, and
     * -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * Dialog 2 shows the info layout, which is kept in trackInfoView for onPrepareDialog to fill.
     * Dialog 3 is an indeterminate progress dialog, and cancelling it aborts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                    // The view is inflated with no parent because the dialog becomes its
                    // container.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                break;
            // Its content never changes, but onPrepareDialog uses each show to start a lookup.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Removing the dialog makes the next showDialog(3) build a fresh one,
                            // so its listener and onPrepareDialog run again.
                            removeDialog(3);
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
     * For dialog 2 it copies the saved texts into the views. For dialog 3 it starts the lookup for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set. Otherwise the views keep their previous
            // content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when its text is
                // non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeading != null) shoutCastHeading.setVisibility(View.VISIBLE);
                    if (shoutCastLine != null) shoutCastLine.setVisibility(View.VISIBLE);
                    if (shoutCastTextView != null) {
                        shoutCastTextView.setText(trackInfoShoutcast);
                        shoutCastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutCastHeading != null) shoutCastHeading.setVisibility(View.GONE);
                    if (shoutCastLine != null) shoutCastLine.setVisibility(View.GONE);
                    if (shoutCastTextView != null) shoutCastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                // The description is the last section, so the early return below skips nothing
                // that follows.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after layout, when the
                        // text height is known.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }

            }
        }
        else if (id == 3) {
                // Dialog 3 starts the lookup. Live streams are fetched over HTTP unless the
                // location is lastBadHtml; assets are read from the app assets; everything else
                // goes through FileInfoTask.
                final AudioItem item = gettingTrackInfoItem;
                // A null item posts the error runnable at the end instead.
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live streams get an HTTP lookup unless their uri is lastBadHtml. In that
                        // case empty info is shown at once.
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            final TrackInfoTask.Listener callback = new Radio163957AudioListener(this, item);

                            // The task is kept in trackInfoTask so that cancelling dialog 3 or
                            // onDestroy can stop it.
                            LiveInfoTask task = new LiveInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }

                        onTrackInfoLoaded(item, AudioInfo.empty());
                        return;
                    }

                    // Non-live items use a listener for the asset and file tasks.
                    gettingTrackInfoItem = item;
                    final TrackInfoListener callback = new Radio163957TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio163957/radio_playlist_6";
                            // For example, folder "Radio163957/radio_playlist_6" and uri "x.mp3"
                            // give "Radio163957/radio_playlist_6/x.mp3". A null or empty folder
                            // uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which leads to the fallback below.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                // The fallback is posted, so it runs after onPrepareDialog has
                                // returned.
                                handler.post(new Radio163957TrackInfoFallback(this, item));
                            }
                            return;
                        }
                    }

                    // Any other item is read as a file or URL by uri.
                    FileInfoTask task = new FileInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }

                if (handler != null) {
                    handler.post(new Radio163957ErrorRunnable(this));
                }
            }
    }

    /**
     * A null location counts as not new.
     */
    private boolean isNewHtml(String location) {
        return location != null && !location.equals(lastBadHtml);
    }

    /**
     * Task callbacks may arrive off the main thread, so the dialog work is posted to the handler.
     * The task and item are cleared first, so a state save in between no longer stores the lookup.
     */
    void onTrackInfoLoaded(final AudioItem item, final AudioInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The order matters: the progress dialog closes, the fields are filled, scroll
                    // resets to the top, and the flag lets onPrepareDialog copy the fields into
                    // dialog 2.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real info, the title gets the song title on a separate paragraph, and the stream
     * status, listeners, peak, maximum and bitrate become the shoutcast block. Artist, album and
     * year are blanked, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, AudioInfo info) {
        String shoutCast;
        // AudioInfo.empty() is compared by reference and means no info.
        if (info != null && info != AudioInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // For example, item "Name" with song "S" gives "Name", two line separators, then "S".
            // An empty song title leaves just "Name".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // online is treated as a flag: any non-zero value shows online.
            String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

            shoutCast = status + newLine + current + newLine + peak + newLine +
                    max + newLine + bitrate;
        }
        else {
            trackInfoTitle = item.title;
            shoutCast = "";
        }

        trackInfoShoutcast = shoutCast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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
        // Does nothing until dialog 2 has been built once.
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        }
    }

    /**
     * The lookup has answered: its task and item are dropped, as in onTrackInfoLoaded, so a saved
     * state does not restart it.
     */
    void prepareTrackInfoDialog() {
        // Matches onTrackInfoLoaded's first two steps.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true only for handled entries. Shuffle entries leave handled false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before the expand replaces the list, so refreshList can
            // restore it.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Builds share text from the service when it is active: its title, unless that is the
            // no_track text, plus the current item's uri.
            case R.id.share:
                String text = "";
                Intent sendIntent;
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // When the service is inactive, the text falls back to the shown playlist's
                    // current item.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Both sources can leave the text empty, and then the app name is shared.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(Radio163957.this, appNameResId));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            // Repeat entries need a loaded playlist. Without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The share entry is pinned to the toolbar or removed, depending on shareActionVisible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for expandable playlists. A spinner requested before the menu
        // existed is started now.
        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument overload is used here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Without a menu item yet, the animation is started once the menu is created
    private void startRefreshAnimation() {
        // With the item present the flag is cleared, because the animation starts now.
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Clears the flag too, so a recreated menu does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops a running lookup so it does not post into a destroyed activity, and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list position is saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermissionAndSet and map to ringtone,
     * notification and alarm. The pending pair is cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or empty result changes nothing apart from clearing the pending pair.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED manager status triggers a new
     * expansion, and SAVED reloads the file if it is younger than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio163957_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
     * Marks that a configuration change is keeping this instance. onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, refresh and title state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a lookup runs, and its presence tells onCreate to treat the
        // lookup as pending.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is shown. Otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int position = view.getScrollY();
                trackInfoScrollY = position;
                savedInstanceState.putInt("TrackInfoScrollY", position);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service (unless a binding exists or is pending) and the cache service, and
     * registers the receivers. updateNowPlaying only changes the screen if the service is already
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 3. bindingPending stays set
        // until onStop.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent bindIntent = new Intent("com.mivorio.dev241078.app571636.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on each start without a guard, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Covers state, title, position, track and error broadcasts from the audio service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls for the case where the service is already connected.
        updateNowPlaying();
    }

    /**
     * Undoes onStart in order: stop the progress ticks, save the playlist, cancel the cache sync,
     * unbind both services, stop blinking, unregister the receivers, and drop cached views and the
     * refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // removeCallbacks on any view reaches the shared UI queue, so ticks posted through the
        // seek bar are removed as well.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // The playlist is not saved a second time while the manager is still saving.
        if (playlistExpandable && !Radio163957_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling with interruption lets the per-row check stop the background loop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called only when a binding was requested, matching the guard in
        // onStart.
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // Unbound every time, pairing with the unconditional bind in onStart.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        stopBlink();

        // Each receiver is unregistered and nulled, so onStart registers a fresh one next time.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Chooses audio_main as the layout, which contains the controls stub and the list.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists replace the shown one
     * and are synced with the service, a missing save triggers expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // Every action in the registered filter is checked here, and any other action is
            // ignored.
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist. A service without a list also counts as the same.
                final boolean samePlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(Radio163957.this.playlist));
                // The saved repeat mode and order override those stored in the loaded playlist.
                final Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                final Playlist.PlaybackOrder order = getPlaybackOrder();

                // The manager passes the loaded playlist through its static slot, not through the
                // intent.
                Playlist loaded = Radio163957_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    // Syncing first copies the service's current index and state into the new list
                    // before it is shown.
                    syncPlaylist(playlist);
                    refreshList();
                    // The merged list is saved back to the JSON file.
                    savePlaylist();

                    // If the service held no list or this playlist's old instance, it now gets the
                    // new instance.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // Resumes blinking when the restored state is paused.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, but without saving, since the expand intent
                // already asked the manager to save afterwards.
                boolean samePlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(Radio163957.this.playlist));
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.PlaybackOrder order = getPlaybackOrder();
                Playlist expanded = Radio163957_PlaylistManager.getCurrentPlaylist();
                // The spinner stops even when the slot held no playlist.
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncPlaylist(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Ends the spinner started by expandPlaylist or onCreate.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app571636.Radio163957.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error names a PlaylistStatus constant, and valueOf throws if the name does
                // not match one.
                String extra =
                        intent.getStringExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // Only an expansion error changes the screen here.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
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
     * Receives the ringtone service's outcomes, which do not change the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen's controls are not
            // changed by them.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Whatever the state, the rows are redrawn afterwards so each row can show its
                // play state.
                switch (state) {
                    // Preparing already shows the pause button and a zeroed time, before any audio
                    // plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updateNowPlaying restarts the one-second progress ticks.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // The time text starts blinking while paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // The title is blanked on stop unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // For example, "Station X" becomes "", while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // recyclerView is assumed to be set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in milliseconds and defaults to 0 when missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no_track text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // If playback has already stopped, a late title is blanked unless the no_track
                    // text is showing, matching the Stopped handling above.
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app571636.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place. A missing message leaves the title
                // unchanged.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}
