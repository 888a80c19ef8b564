/*
 * Shows a list of radio stations in a RecyclerView and controls playback by sending play, pause,
 * stop, previous and next intents to a bound AudioService. A bound AudioCacheService handles
 * downloads, and a playlist manager service loads, expands and saves the list file. Results come
 * back through three local-broadcast receivers that onStart registers and onStop removes, along
 * with unbinding both services. The playlist field is shared by the adapter, the service and the
 * receivers, and is replaced whenever a loaded or expanded list arrives. Track details go from the
 * context menu through progress dialog 3 to info dialog 2. Sound-setting requests pass through
 * write-settings and storage permission steps.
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

import java.io.File;
import java.io.IOException;

public class Radio163933 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Created in the static initializer. isParentReachable asks it whether the parent screen can
     * be reached, passing "material".
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Set by onToolbarSwatchReady only when the swatch gives a bar colour other than -1. It is
     * then used as the background of the music_controls strip.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle. It is saved under "StatusText" and reapplied in
     * onCreate. The receivers compare it with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it only
     * when null, and onStop unregisters and nulls it, so registrations stay paired across
     * start/stop cycles.
     */
    private Radio163933.AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    private Radio163933.SetRingtoneReceiver setRingtoneReceiver;
    private Radio163933.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache records with the files on disk; onStop cancels it and
     * drops the reference.
     */
    private Radio163933.CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog, onSaveInstanceState and
     * updateTrackInfoViews look up its children (texts, headings, dividers, scroll view).
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved under "TrackInfoScrollY" while
     * the dialog shows, restored with default 0, and reapplied by a posted scrollTo once the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. They are saved in onSaveInstanceState and
     * read back in onCreate, so a recreated activity can rebuild the dialog without repeating the
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup for this item is running behind progress dialog 3. It is saved as a
     * parcelable, and its presence on restore marks a dialog as showing. Cleared by showTrackInfo,
     * prepareTrackInfoDialog, a cancel, or an asset open failure.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption and clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewFailedUrl and saved under "LastBad7Html". Being volatile, a write on one
     * thread is seen by reads on another.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays describe a list that must be expanded by the playlist manager.
     * The playlist then arrives by broadcast instead of being built in onCreate, and onStop saves
     * it to PLAYLIST_FILENAME.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, refreshList and the service connection start track 0 once the service is stopped,
     * or paused on another list; both clear it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity hands off a non-configuration instance and reset in every
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * -1 until AppInfo.getAppNameRes is called in onCreate; used for the app-name fallback text
     * when sharing.
     */
    int appNameResId;
    private static boolean firstRun = true;
    /**
     * -1 in both pending fields means no sound-setting request is waiting. Otherwise they hold the
     * menu group (1 ringtone, 2 notification, 3 alarm) and the list position across the permission
     * dialog, the settings screen or the runtime permission prompt.
     */
    private int pendingRequestCode;
    private int pendingPosition;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences on every onStart; the constructor default is STREAM.
     */
    private PlayerType playerMode;
    /**
     * A single Toast reused by showToast, so a quick series of mode changes replaces the message
     * on screen instead of queueing several toasts.
     */
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * serviceBound is true between onServiceConnected and disconnect or onStop.
     * serviceBindRequested is true from the moment bindService is called, so onStart does not bind
     * twice while a connection is pending.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null when the refresh action is
     * removed; the refresh animation helpers check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * The constructor enables only sharing; ringtone, notification and alarm entries are added to
     * the track menu only when their flag is true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareMenuVisible;
    /**
     * Records that a refresh animation was asked for before the options menu existed.
     * onCreateOptionsMenu starts it once the refresh item is found, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is displayed; cleared by the dialog's OK and cancel listeners and
     * saved so the dialog reappears after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheRequest;
    private boolean titleBlinkState;
    /**
     * Toggles the visibility of the time text while playback is paused; started on a Paused state
     * and stopped on Preparing, Playing, Stopped and onStop.
     */
    private BlinkTimer titleBlinker;
    /**
     * File name passed as the FILENAME extra for load, save and expand requests to the playlist
     * manager.
     */
    static final String PLAYLIST_FILENAME = "Radio163933_playlist.json";
    /**
     * Created in the constructor. Activities are constructed on the main thread, so the Runnables
     * posted to it run on the UI thread even when showTrackInfo is called from a background
     * callback.
     */
    private final Handler mainHandler;
    /**
     * Display rotation recorded at creation; -1 until a display is found.
     */
    private int lastRotation;
    /**
     * Row to start from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed at
     * most once by refreshList or the service connection.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;
    /**
     * Ticks once a second while the service is playing, updating the seek bar and time text; it
     * reposts itself only while playback continues.
     */
    private Runnable progressUpdater;

    /**
     * Codes 1–3 are the storage-permission requests made in ensureStorageAndSetRingtone. On a
     * grant, the stored position is replayed with the matching sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant result is checked only for its first entry because exactly one permission is
        // requested with these codes.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Both pending fields are cleared after every result, including denials and codes passed
        // to super, so a later grant cannot replay an old position.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's playlist to the service first, so the TRACK_INDEX extra
            // refers to this list. The index is the list's current index, or 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (this.audioService == null) {
                    return;
                }

                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                // The service supplies its own action string and class, so the intent reaches the
                // same service instance that is bound here.
                Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                if (this.playlist != null) {
                    i.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                } else {
                    i.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", 0);
                }

                i.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                this.startService(i);
                getEventName();
                this.getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (this.audioService == null) {
                    return;
                }

                Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(i);
            } else if (id == R.id.stop) {
                if (this.audioService == null) {
                    return;
                }

                Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(i);
            } else if (id == R.id.prev) {
                // Previous and next move the service only when it is playing this playlist.
                // Otherwise only the list's current index changes and the rows are redrawn; no
                // playback starts.
                if (this.isPlayingThisPlaylist()) {
                    Intent i = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                } else {
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }

                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                } else {
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }

                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. setShuffleMode writes the choice
                // to the playlist, the service's playlist and preferences, then toasts the new
                // state.
                if (this.getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch(this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }

        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // The menu group encodes the action and the item id encodes the list position;
        // onContextItemSelected reads both back. No menu is built for an index the playlist
        // rejects.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry (group 6) is offered only when the row resolves to an item;
                // otherwise a generic header is used.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, since hasPhoneService returns false
            // only when the telephony type is PHONE_TYPE_NONE.
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        int itemId = mi.getItemId();
        // Items with id -1 are passed straight to super; every other id is treated as a list
        // position for the group handlers below.
        if (itemId == -1) {
            return super.onContextItemSelected(mi);
        } else {
            Intent sendIntent = null;
            AudioItem item;
            Intent i;
            PendingIntent intent;
            Playlist plist;
            String subj;
            int requestCode;
            boolean canceled;
            switch(mi.getGroupId()) {
                // Groups 1 to 3 each re-check their enable flag, then either go on to the storage
                // step or first ask for write-settings access. The group number is carried on as
                // the request code that picks the sound type.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSetRingtone(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }

                    return true;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSetRingtone(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }

                    return true;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSetRingtone(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }

                    return true;
                case 4:
                    // The share text comes from describeTrack. When that returns "" (no title and
                    // no URI), the fallback is listening_to with the app name.
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String text = this.describeTrack(item);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                                }

                                i = new Intent("android.intent.action.SEND");
                                i.setType("text/plain");
                                i.putExtra("android.intent.extra.TEXT", text);
                                sendIntent = i;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }

                    return true;
                // Remembers the item and opens progress dialog 3. Its onPrepareDialog starts the
                // lookup, which ends in info dialog 2.
                case 6:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.gettingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }

                    return true;
                // Download-then-play applies only to downloadable, non-live items. It builds a
                // play intent for this list and row, wrapped in a PendingIntent that is fired when
                // the download completes. A second PendingIntent lets the service reload the
                // playlist file.
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            // Separate codes from RequestCodes.next keep the two PendingIntents
                            // from being matched to one another or to earlier ones.
                            requestCode = RequestCodes.next();
                            plist = this.playlist;
                            subj = item.title;
                            i = new Intent("com.mivorio.dev241078.app571636.audio.action.PLAY", null, this, AudioService.class);
                            i.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", itemId);
                            i.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
                            if (plist != null) {
                                i.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_ID", plist.id);
                            }

                            String prefix = Radio163933_PlaylistManager.getPackagePrefix();
                            i.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (subj != null && !subj.isEmpty()) {
                                i.putExtra("com.mivorio.dev241078.app571636.extra.TITLE", subj);
                            }

                            sendIntent = Radio163933_PlaylistManager.createLoadIntent(this, "Radio163933_playlist.json");
                            PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), sendIntent, 0);
                            i.putExtra("com.mivorio.dev241078.app571636.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            intent = PendingIntent.getService(this, requestCode, i, 0);
                            if (intent != null) {
                                // With the cache service bound the download is requested directly.
                                // Otherwise a DOWNLOAD intent carries the URI, autoplay true and
                                // the play PendingIntent to the service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadWithOptions(item.uri, false, true, intent);
                                } else {
                                    i = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", item.uri);
                                    i.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT", intent);
                                    this.startService(i);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                // Download-only uses the same item checks as group 11 but sends AUTOPLAY false and
                // no play intent.
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (this.audioCacheService == null) {
                                i = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", item.uri);
                                i.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", false);
                                this.startService(i);
                            } else {
                                this.audioCacheService.downloadFile(item.uri);
                            }
                        }
                    }

                    return true;
                // Cancelling needs the bound cache service; with it unbound this entry does
                // nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    return true;
                // Groups 14 and 15 both simply start the row, like a tap on it.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing; for any other row the entry is a no-op.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setPending(false);
                        i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }

                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setPending(false);
                        i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }

                    return true;
                // Resetting sets the row's cached progress to 0. When the row is the service's
                // current track, playback is stopped first. The rows are redrawn only when one of
                // these branches ran.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        canceled = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setPending(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            }

                            canceled = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            canceled = true;
                        }

                        if (canceled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                // Delete goes through the bound service when available, otherwise through a DELETE
                // intent carrying the item URI.
                case 19:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService == null) {
                                i = new Intent("com.mivorio.dev241078.app571636.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", item.uri);
                                this.startService(i);
                            } else {
                                this.audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }

                    return true;
                default:
                    return super.onContextItemSelected(mi);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing visible the share action is forced into the toolbar with its icon;
        // otherwise it is removed from the inflated menu.
        if (this.shareMenuVisible) {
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

        // The refresh item is kept and remembered only for expandable lists. A refresh animation
        // requested before the menu existed is started now that the item can be found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch(id) {
            // Repeat items count as handled only when a playlist exists. The shuffle items leave
            // handled false, so super also receives them after the mode is set.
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
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            // This entry never moves the list; it always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then asks the manager to rebuild the list from
            // resources; the spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String musicDesc = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        musicDesc = this.getString(R.string.listening_to, title);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasUri()) {
                        if (musicDesc.length() > 0) {
                            musicDesc = musicDesc + " ";
                        }

                        musicDesc = musicDesc + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    musicDesc = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (musicDesc.length() == 0) {
                    musicDesc = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", musicDesc);
                this.startActivity(sendIntent);
                handled = true;
                break;
            // Stop counts as handled even when no service is connected.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Dialog 2 shows the track info view; both OK and cancel clear showingTrackInfo so a
            // later save does not bring the dialog back.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Radio163933.this.showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, okListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio163933.this.showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the lookup and
            // removes the dialog, so the next showDialog(3) creates and prepares it afresh and
            // starts a new lookup.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener infoCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio163933.this.trackInfoTask != null) {
                            Radio163933.this.trackInfoTask.cancel(true);
                            Radio163933.this.trackInfoTask = null;
                            Radio163933.this.gettingTrackInfoItem = null;
                            Radio163933.this.removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(infoCancelListener);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView view;
        View label;
        View border;
        // Each optional field (artist, album, year, shoutcast, description) shows its heading,
        // divider and text together, or hides all three when the value is null or empty.
        if (id == 2) {
            // The texts are filled only while showingTrackInfo is set and the view exists; an
            // empty title shows the track_has_no_title string.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        view.setText(this.trackInfoTitle);
                    } else {
                        view.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                label = this.trackInfoView.findViewById(R.id.artist_heading);
                border = this.trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (border != null) {
                        border.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(this.trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (border != null) {
                        border.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View header = this.trackInfoView.findViewById(R.id.album_heading);
                border = this.trackInfoView.findViewById(R.id.album_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (border != null) {
                        border.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(this.trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (border != null) {
                        border.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                border = this.trackInfoView.findViewById(R.id.year_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }

                    if (border != null) {
                        border.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(this.trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }

                    if (border != null) {
                        border.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                border = this.trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }

                    if (border != null) {
                        border.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(this.trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }

                    if (border != null) {
                        border.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
                border = this.trackInfoView.findViewById(R.id.description_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }

                    if (border != null) {
                        border.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(this.trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted Runnable so it runs after
                        // the new description has been laid out; scrolling earlier would be
                        // clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio163933.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }

                    if (border != null) {
                        border.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog. Preparing it starts the lookup for
            // gettingTrackInfoItem, and the lookup ends in the info dialog. With no item (for
            // example a restore without one), the dialog is removed again with a toast.
            AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // A live item is queried with LiveInfoTask on its URI unless that URI equals
                // lastFailedUrl; in that case the info dialog is shown at once with empty info.
                if (item.type.isLive()) {
                    if (this.isNewFailedUrl(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        LiveInfoTask task = new LiveInfoTask(new Radio163933AudioListener(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, AudioInfo.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    Radio163933TrackInfoListener listener = new Radio163933TrackInfoListener(this, item);
                    // An asset item is opened through the AssetManager. Example: folder
                    // "Radio163933/radio_playlist_1" and uri "a.mp3" give
                    // "Radio163933/radio_playlist_1/a.mp3". A null or empty folder uses the uri
                    // alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Radio163933/radio_playlist_1";
                            String assetPath;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + uri;
                            } else {
                                assetPath = uri;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Radio163933TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read with FileInfoTask, given
                        // the item URI.
                        FileInfoTask task = new FileInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.mainHandler != null) {
                // With no item to look up, the error Runnable is posted so the dialog is removed
                // outside onPrepareDialog.
                this.mainHandler.post(new Radio163933ErrorRunnable(this));
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a lookup runs; finding it on restore makes onCreate treat
        // a dialog as showing.
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is displayed;
        // otherwise no offset is stored and the restore defaults to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause resets it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void startRefreshAnimation() {
        // Without the refresh item the request is deferred by setting startProgressWhenReady;
        // onCreateOptionsMenu calls back here once the item exists.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // The deferred flag is cleared even when no item exists, so a cancelled refresh does not
        // start spinning when the menu appears later.
        this.startProgressWhenReady = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio163933_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio163933_activity_title);
        // The music controls are inflated from a ViewStub into radio_controls. With View.NO_ID the
        // inflated root keeps the id from its own layout; if inflation returns null, the stub is
        // hidden.
        ViewStub vs = (ViewStub)this.findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already known and wired to this activity's onClick;
        // a layout without a given button is tolerated.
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

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showingDialog = false;
        // -1, set in the constructor, marks the app name id as not yet looked up; it is fetched
        // once per instance.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameRes(this);
        }

        // On recreation the track-info texts, scroll offset, status text and refresh flags come
        // back. showingDialog becomes true when either the info dialog or a lookup was active.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (this.showingTrackInfo) {
                showingDialog = true;
            }

            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                showingDialog = true;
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

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent has no "AutoPlayTrack" extra, which disables the
            // index-based auto-play.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        boolean mustLoadPlaylist;
        // While the manager is idle, an expandable list is loaded from its saved file and a plain
        // list is built straight from the resource arrays with the saved order and repeat mode.
        // The playlist id is this class name, which isSameAs comparisons rely on.
        if (!Radio163933_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio163933_track_types, R.array.Radio163933_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // When a track-info dialog or lookup is being restored, the load is sent with max
                // age 0 instead of one day.
                mustLoadPlaylist = this.showingTrackInfo || showingDialog;
                // Maximum age of the saved playlist file.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (mustLoadPlaylist) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetFolder = "Radio163933/radio_playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio163933_track_files, R.array.Radio163933_track_titles, R.array.Radio163933_track_descriptions, R.array.Radio163933_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playbackOrder = this.getPlaylistMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, the flags are derived only on a fresh start, since a
            // restored state already holds them. The spinner resumes if an expansion is running,
            // and the playlist arrives later by broadcast.
            if (savedInstanceState == null) {
                mustLoadPlaylist = Playlist.isExpandable(this, R.array.Radio163933_track_types, R.array.Radio163933_track_files);
                this.playlistIsExpandable = mustLoadPlaylist;
                this.needRefreshAction = mustLoadPlaylist;
            }

            if (Radio163933_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to resolve the text colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. The result code is ignored; the
        // permission itself is re-checked. On success the stored request is replayed through the
        // storage step, otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    this.ensureStorageAndSetRingtone(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and its item dropped, so no callback tries to show a dialog on a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    private void applyThemeColors(int primaryTextColor) {
        // -1 means resolve the colour from the toolbar theme. If the theme attribute does not
        // resolve (0), primaryColor keeps its previous value, the constructor default at first.
        if (primaryTextColor == -1) {
            int themeId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTextColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, themeId));
                this.primaryColor = primaryTextColor;
            }
        } else {
            this.primaryColor = primaryTextColor;
        }

        // The secondary colour starts equal to the primary and is replaced only when the toolbar
        // theme resolves.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts get
        // the same primary colour so the controls match the toolbar text.
        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        iv = (ImageView)this.findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int titleTextColor) {
        // A swatch colour of -1 leaves the controls background unchanged, but the text colour is
        // still reapplied.
        if (barColor != -1) {
            this.toolbarColor = barColor;
            LinearLayout ll = (LinearLayout)this.findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row, the playback state and the current index each time
        // the screen leaves the foreground.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's saved status decides the refresh. EXPANDED triggers a
        // new expansion and returns. SAVED reloads the file if it is at most a day old. Other
        // statuses do nothing.
        if (this.playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio163933_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread on each start, so a preference change made elsewhere is picked
        // up when returning.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // The serviceBindRequested guard keeps a second onStart from binding again while the first
        // connection is still pending.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent i = new Intent("com.mivorio.dev241078.app571636.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 3);
            // The service is created if it is not running yet.
            this.bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, keeping the two
        // calls paired.
        this.bindService(new Intent(this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered only when absent, with the DEFAULT category added
        // to each filter.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app571636.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio163933.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app571636.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio163933.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio163933.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // On a first start the service is usually not connected yet, so this does nothing;
        // onServiceConnected calls it again.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending progress ticks are removed and blinking is stopped with the time left visible,
        // so no UI work runs while the screen is stopped.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would race with the manager's own write.
        if (this.playlistIsExpandable && !Radio163933_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A completed connection and a bind still pending are both unbound, and both flags cleared.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The cache service is unbound unconditionally because onStart always binds it.
        this.unbindService(this.audioCacheConnection);
        this.audioCacheBound = false;

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached title and seek views are dropped. The next updatePlaybackUi finds
        // trackTitleView null and refreshes the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    private void expandPlaylist() {
        // An empty expander with the saved order, repeat mode and this class name as id becomes
        // the manager's current playlist. The manager is then given the resource array ids to fill
        // it, and SAVE_AFTER_EXPANDING asks it to write PLAYLIST_FILENAME before broadcasting
        // PLAYLIST_EXPANDED.
        Intent i = new Intent("com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio163933_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetFolder = "Radio163933/radio_playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Radio163933_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID", R.array.Radio163933_track_files);
        i.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio163933_track_titles);
        i.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio163933_track_descriptions);
        i.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio163933_track_types);
        i.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);
        this.startRefreshAnimation();
    }

    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created once with this activity as click and menu listener; later
            // refreshes only hand it the new playlist.
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio163933);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            // Auto-play needs both a playlist and a connected service; otherwise the requests stay
            // set for onServiceConnected.
            if (this.playlist != null && this.audioService != null) {
                boolean autoPlay = false;
                boolean playlistMatches;
                // Example: launched with AutoPlayTrack 2 while the service is stopped, row 2
                // starts. If the service is playing, nothing starts, but the index is still
                // cleared so it is not retried.
                if (this.autoPlayTrackIndex >= 0) {
                    playlistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                        autoPlay = true;
                    }

                    if (autoPlay) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }

                    this.autoPlayTrackIndex = -1;
                } else {
                    // Without a track index, track 0 is played only when autoPlayPending was set.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    playlistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                        autoPlay = true;
                    }

                    if (autoPlay) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        // Asks the manager to read PLAYLIST_FILENAME if it is no older than the given age; the
        // answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        Intent i = new Intent("com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.action.LOAD", null, this, Radio163933_PlaylistManager.class);
        i.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(i);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install, so true is
        // returned without a runtime check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager I_Can_Has_Telephone = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager is treated as having a phone.
        if (I_Can_Has_Telephone != null && I_Can_Has_Telephone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state counts as
        // unavailable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The first argument is the menu request code (1, 2 or 3) and the second is the list
     * position. Both are kept in the pending fields until the user returns from
     * the settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Every button other than positive abandons the pending request.
                switch(whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio163933.this.pendingRequestCode = -1;
                        Radio163933.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // Opens the system page where the user grants this package the right to
                        // modify settings; the return lands in onActivityResult with code 50.
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app571636"));
                        Radio163933.this.startActivityForResult(intent, 50);
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio163933.this.pendingRequestCode = -1;
                Radio163933.this.pendingPosition = -1;
            }
        };
        this.showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * pendingPosition holds the list position. The request code doubles
     * as the runtime-permission request code, so onRequestPermissionsResult can tell which sound
     * was asked for.
     */
    private void ensureStorageAndSetRingtone(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // Unless storage access is already granted, it must be
        // requested first, optionally after a rationale dialog.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation dialog is shown
            // first. Its OK button makes the runtime request with the stored pending code;
            // otherwise the request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch(whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio163933.this.pendingRequestCode = -1;
                                Radio163933.this.pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio163933.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio163933.this.pendingRequestCode);
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio163933.this.pendingRequestCode = -1;
                        Radio163933.this.pendingPosition = -1;
                    }
                };
                this.showPermissionDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types,
            // the values getRingtoneTypeName accepts. The pending fields are cleared only after the action
            // has run.
            switch(requestCode) {
                case 1:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }

    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel; it tells them apart by the button
        // argument, while dismissal by back or outside touch goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void setRingtoneFromItem(int position, int type) {
        // The checks run in order: storage mounted, playlist present, index valid, item not live,
        // and a phone radio when a ringtone is wanted. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    Intent i;
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the parcelable item, the playlist's asset
                        // folder and the RingtoneManager type, and does the copying and
                        // registration itself.
                        i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        i.putExtra("com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Valid types are the ringtone, notification and alarm types. 3 and any other value throw,
     * so callers must translate menu codes first.
     */
    private String getRingtoneTypeName(int type) {
        String itemType;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                itemType = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                itemType = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                itemType = this.getString(R.string.alarm_sound);
        }

        return itemType;
    }

    void showTrackInfo(final AudioItem item, final AudioInfo info) {
        // May be called from a lookup callback, so the task and item are cleared here while all UI
        // work is posted to the main handler.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio163933.this.removeDialog(3);
                    // The reference comparison with AudioInfo.empty() treats the shared empty
                    // instance as "no metadata", which leaves the plain title and a blank server
                    // block.
                    if (info != null && info != AudioInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: title "Jazz FM" and song title "Live" give "Jazz FM", two
                            // line separators, then "Live".
                            Radio163933.this.trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            Radio163933.this.trackInfoTitle = item.title;
                        }
                        String statusText = Radio163933.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Builds five lines separated by the system line separator: online or
                        // offline, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate, each from its formatted string.
                        Radio163933.this.trackInfoShoutcast = statusText + lineBreak + Radio163933.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak + Radio163933.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak + Radio163933.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak + Radio163933.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Radio163933.this.trackInfoTitle = item.title;
                        Radio163933.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows; the
                    // description comes from the item and the scroll offset starts at the top.
                    Radio163933.this.trackInfoArtist = "";
                    Radio163933.this.trackInfoAlbum = "";
                    Radio163933.this.trackInfoYear = "";
                    Radio163933.this.trackInfoDescription = item.description;
                    Radio163933.this.trackInfoScrollY = 0;
                    Radio163933.this.showingTrackInfo = true;
                    Radio163933.this.showDialog(2);
                    Radio163933.this.isNewFailedUrl(item.uri);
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
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                v.scrollTo(0, this.trackInfoScrollY);
            }
        }
    }

    /**
     * The lookup has answered: its task and item are dropped, as in showTrackInfo, so a saved state
     * does not restart it.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
    }

    private boolean isNewFailedUrl(String url) {
        // Example: with lastFailedUrl "u1", "u2" is new and "u1" is not; while lastFailedUrl is
        // null any non-null URL counts as new. A null URL never does.
        return url != null && !url.equals(this.lastFailedUrl);
    }

    private boolean isCachedFile(String fileName) {
        // Requires the bound cache service to map the file name to a path and a non-empty name;
        // the file's existence on disk is then checked.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up lazily and cached; a layout without it makes this a no-op.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service's list is this one; in every other case
        // play is shown. Example: the service playing another screen's list still shows play here.
        boolean playingCurrentPlaylist = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private Playlist.PlaybackOrder getPlaylistMode() {
        // A saved preference wins. A stored name that matches no constant makes valueOf throw
        // IllegalArgumentException. Without a preference the order comes from this playlist, then
        // from the service, then defaults to SEQUENTIAL.
        String savedOrder = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The repeat mode is read only from preferences and defaults to OFF when nothing is
        // stored.
        return Playlist.RepeatMode.valueOf(this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; list position and player
        // state go to the activity's own getPreferences file instead.
        return this.getSharedPreferences("com.mivorio.dev241078.app571636.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The mode is pushed to the service, this playlist and preferences. commit writes
        // synchronously, so a screen opened right after reads the new value.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    private void setShuffleMode(Playlist.PlaybackOrder mode, String toastText) {
        // The service may hold a different Playlist instance from this one, so both objects get
        // the new order before it is stored.
        if (this.playlist != null) {
            this.playlist.playbackOrder = mode;
        }

        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }

        if (p != null) {
            p.playbackOrder = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created once with empty text and reused, so rapid calls update one
            // message instead of stacking several.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    private void updatePlaybackUi() {
        // Nothing changes unless the service is playing this playlist; otherwise the controls keep
        // their current state.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                // The title is refreshed from the service only when trackTitleView is null, which
                // onStop and playTrack arrange by clearing it.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }

                int position = this.audioService.getPosition();
                // A position of -1 from the service shows "0:00".
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing callbacks before posting keeps at most one pending tick, however
                    // often this method is called.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" give "Song (A, 1999)". The URI is
     * appended after a space when the item has a stream, and the whole text is wrapped in the
     * listening_to string. An item without a title falls back to its URI; with neither, "" is
     * returned so callers apply their fallback.
     */
    private String describeTrack(AudioItem item) {
        String musicDesc = "";
        String mTitle;
        String mArtist;
        if (item != null) {
            mTitle = item.title;
            if (mTitle != null && mTitle.length() > 0) {
                musicDesc = mTitle;
                mArtist = item.artist;
                String mAlbum = item.album;
                String mYear = item.year;
                boolean hasArtist = mArtist != null && mArtist.length() > 0;
                boolean hasAlbum = mAlbum != null && mAlbum.length() > 0;
                boolean hasYear = mYear != null && mYear.length() > 0;
                // Example: title "Song" with only album "B" gives "Song (B)"; with none of artist,
                // album or year the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    musicDesc = mTitle + " (";
                    if (hasArtist) {
                        musicDesc = musicDesc + mArtist;
                        if (hasAlbum) {
                            musicDesc = musicDesc + ", " + mAlbum;
                        }

                        if (hasYear) {
                            musicDesc = musicDesc + ", " + mYear;
                        }
                    } else if (hasAlbum) {
                        musicDesc = musicDesc + mAlbum;
                        if (hasYear) {
                            musicDesc = musicDesc + ", " + mYear;
                        }
                    } else if (hasYear) {
                        musicDesc = musicDesc + mYear;
                    }

                    musicDesc = musicDesc + ")";
                }

                if (item.hasUri()) {
                    if (musicDesc.length() > 0) {
                        musicDesc = musicDesc + " ";
                    }

                    musicDesc = musicDesc + item.uri;
                }
            } else {
                mTitle = item.uri;
                if (mTitle != null && mTitle.length() > 0) {
                    musicDesc = item.uri;
                }
            }
        }

        // A non-empty description is wrapped in listening_to; "" is returned unwrapped so callers
        // can detect it.
        mTitle = musicDesc.length() > 0 ? this.getString(R.string.listening_to, musicDesc) : "";
        return mTitle;
    }

    private void savePlaylistToFile() {
        // The playlist must be set as the manager's current list before the SAVE intent starts,
        // since the intent carries only the file name.
        Intent i = new Intent("com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.action.SAVE", null, this, Radio163933_PlaylistManager.class);
        i.putExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio163933_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(i);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the title view cannot be found, so it is still saved and
        // restored.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private static String getEventName() {
        String type = "Radio";
        String name = type.toLowerCase() + "_event";
        return name;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row from the last saveListPosition, 0 if none was stored, is scrolled into view.
            int mark = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(mark);
            }
        }

    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0. The
            // playback state and current index are saved next to it when a playlist exists.
            int mark = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mark == -1) {
                mark = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", mark);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The current index is set before the row is fetched from the adapter; with no adapter
            // or no item at that index, nothing starts.
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(index);
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPending(false);
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.mivorio.dev241078.app571636.extra.TRACK_INDEX", index);
            this.startService(i);
            // Clearing the title view makes the next updatePlaybackUi fetch the new track's title.
            this.trackTitleView = null;
            // Without a connection the same play intent is used to bind, and onServiceConnected
            // refreshes the UI. With one, the UI is refreshed now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }

        }
    }

    // Aligns a loaded playlist with the one the audio service is currently playing.
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds this activity's old playlist, no index search is
                // needed. A service playing an unrelated list is left untouched.
                if (!audioServicePlaylist.equals(this.playlist)) {
                    if (!audioServicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service list's index is trusted when its item matches the service's
                    // current item. Otherwise the current item is searched in the loaded list,
                    // first as an item, then by URI. Example: URI U at index 4 of an older copy
                    // and at 6 in the loaded list gives index 6.
                    int currentIx = audioServicePlaylist.getCurrentIndex();
                    if (currentIx == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIx), this.audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = this.audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            currentIx = loadedPlaylist.indexOf(audioServiceItem);
                            if (currentIx == -1) {
                                currentIx = loadedPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            currentIx = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIx)) {
                        loadedPlaylist.setCurrentIndex(currentIx);
                    }
                }

                // The loaded list takes the service's playback state and then replaces the
                // service's list, so both refer to the same object.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    public Radio163933() {
        // -1 in appNameResId, the pending fields, lastRotation and autoPlayTrackIndex all mean
        // "not set yet".
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareMenuVisible = true;
        this.titleBlinkState = false;
        this.mainHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrackIndex = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder exposes the service through serviceRef; the activity keeps the
                // service in audioService until onDestroy clears it.
                Radio163933.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Radio163933.this.serviceBound = true;
                Radio163933.this.updatePlaybackUi();
                // A service already paused on this list starts the time blinking as soon as it
                // connects.
                if (Radio163933.this.audioService != null && Radio163933.this.isPlayingThisPlaylist() && Radio163933.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio163933.this.titleBlinker != null) {
                    Radio163933.this.titleBlinker.start();
                }

                // When the service holds a non-empty list with the same identity, the activity
                // adopts the service's instance so both share one index and state. An empty or
                // missing service list is replaced with this one.
                if (Radio163933.this.playlist != null && Radio163933.this.audioService != null) {
                    Playlist audioServiceList = Radio163933.this.audioService.getPlaylist();
                    if (audioServiceList != null && audioServiceList.size() != 0) {
                        if (Radio163933.this.playlist.isSameAs(audioServiceList)) {
                            Radio163933.this.playlist = audioServiceList;
                            Radio163933.this.audioService.playerType = 3;
                            Radio163933.this.audioService.setPending(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio163933.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServiceList);
                            }
                        }
                    } else {
                        Radio163933.this.audioService.setPlaylist(Radio163933.this.playlist);
                        Radio163933.this.audioService.playerType = 3;
                        Radio163933.this.audioService.setPending(false);
                    }

                    // A track index from the launching intent ("AutoPlayTrack") takes priority
                    // over autoPlayPending. Both flags are cleared, so auto-play fires at most
                    // once per launch. As in refreshList, it plays only when the service is
                    // stopped, or paused on a different playlist.
                    boolean autoPlay = Radio163933.this.audioService.isStopped() || Radio163933.this.audioService.isPaused() && !Radio163933.this.playlist.isSameAs(Radio163933.this.audioService.getPlaylist());
                    if (Radio163933.this.autoPlayTrackIndex >= 0) {
                        if (autoPlay) {
                            Radio163933.this.playTrack(Radio163933.this.autoPlayTrackIndex);
                        }
                        Radio163933.this.autoPlayTrackIndex = -1;
                        Radio163933.this.autoPlayPending = false;
                    } else if (Radio163933.this.autoPlayPending) {
                        if (autoPlay) {
                            Radio163933.this.playTrack(0);
                        }
                        Radio163933.this.autoPlayPending = false;
                    }
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Radio163933.this.serviceBound = false;
            }
        };
        this.audioCacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Radio163933.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Radio163933.this.audioCacheBound = true;
                // Every connection selects "audio_cache.dat" before calling mergeAndDelete with
                // "Radio163933_cache.dat".
                Radio163933.this.audioCacheService.selectCache("audio_cache.dat");
                Radio163933.this.audioCacheService.mergeAndDelete("Radio163933_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // The bound flag and cacheRequest are cleared when the cache service process goes
                // away.
                Radio163933.this.audioCacheBound = false;
                Radio163933.this.cacheRequest = null;
            }
        };
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // The time view must already be cached by setCurrentTimeText; before that, ticks
                // do nothing.
                if (Radio163933.this.currentTimeView != null) {
                    // The time text alternates between VISIBLE and INVISIBLE while paused.
                    // INVISIBLE keeps its layout space, so the controls do not shift as it blinks.
                    int vis = Radio163933.this.titleBlinkState ? View.VISIBLE : View.INVISIBLE;
                    Radio163933.this.currentTimeView.setVisibility(vis);
                    Radio163933.this.titleBlinkState = !Radio163933.this.titleBlinkState;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // With the seek bar known, both bar and text follow the service position;
                // otherwise only the text does. In both cases the tick reposts itself once a
                // second while the service keeps playing.
                if (Radio163933.this.audioService != null) {
                    if (Radio163933.this.seekBar != null) {
                        int position = Radio163933.this.audioService.getPosition();
                        if (position != -1) {
                            Radio163933.this.seekBar.setProgress(position);
                            Radio163933.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio163933.this.seekBar.setProgress(position);
                            Radio163933.this.setCurrentTimeText("0:00");
                        }

                        if (Radio163933.this.audioService.isPlaying()) {
                            Radio163933.this.seekBar.postDelayed(Radio163933.this.progressUpdater, 1000L);
                        }
                    } else {
                        int position = Radio163933.this.audioService.getPosition();
                        if (position != -1) {
                            Radio163933.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio163933.this.setCurrentTimeText("0:00");
                        }

                        if (Radio163933.this.audioService.isPlaying()) {
                            Radio163933.this.currentTimeView.postDelayed(Radio163933.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether to hand the new list to the service is decided before this.playlist is
            // replaced, by comparing the service's list with the old one.
            if ("com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replacePlaylist = false;
                if (Radio163933.this.audioService != null && (Radio163933.this.audioService.getPlaylist() == null || Radio163933.this.audioService.getPlaylist().isSameAs(Radio163933.this.playlist))) {
                    replacePlaylist = true;
                }

                Playlist.PlaybackOrder order = Radio163933.this.getPlaylistMode();
                Playlist.RepeatMode rm = Radio163933.this.getRepeatMode();
                Playlist loadedPlaylist = Radio163933_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the saved order and repeat mode, is merged with the
                    // service's state, shown, and written back to the file.
                    Radio163933.this.playlist = loadedPlaylist;
                    Radio163933.this.playlist.repeatMode = rm;
                    Radio163933.this.playlist.playbackOrder = order;
                    Radio163933.this.mergeServicePlaylist(Radio163933.this.playlist);
                    Radio163933.this.refreshList();
                    Radio163933.this.savePlaylistToFile();
                    if (replacePlaylist) {
                        Radio163933.this.audioService.setPlaylist(Radio163933.this.playlist);
                        Radio163933.this.audioService.playerType = 3;
                    }

                    Radio163933.this.updatePlaybackUi();
                    // After a load, a service paused on this list restarts the time blinking.
                    if (Radio163933.this.audioService != null && Radio163933.this.isPlayingThisPlaylist() && Radio163933.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio163933.this.titleBlinker != null) {
                        Radio163933.this.titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to a rebuild from resources, which later
                // broadcasts PLAYLIST_EXPANDED.
                Radio163933.this.expandPlaylist();
            } else if ("com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load without the save, because the manager saved after expanding.
                // The spinner stops even if no list was returned.
                boolean replacePlaylist = false;
                if (Radio163933.this.audioService != null && (Radio163933.this.audioService.getPlaylist() == null || Radio163933.this.audioService.getPlaylist().isSameAs(Radio163933.this.playlist))) {
                    replacePlaylist = true;
                }

                Playlist.PlaybackOrder order = Radio163933.this.getPlaylistMode();
                Playlist.RepeatMode rm = Radio163933.this.getRepeatMode();
                Playlist loadedPlaylist = Radio163933_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio163933.this.playlist = loadedPlaylist;
                    Radio163933.this.playlist.repeatMode = rm;
                    Radio163933.this.playlist.playbackOrder = order;
                    Radio163933.this.mergeServicePlaylist(Radio163933.this.playlist);
                    Radio163933.this.refreshList();
                    if (replacePlaylist) {
                        Radio163933.this.audioService.setPlaylist(Radio163933.this.playlist);
                        Radio163933.this.audioService.playerType = 3;
                    }
                }

                Radio163933.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio163933.this.stopRefreshAnimation();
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
            if (!"com.mivorio.dev241078.app571636.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app571636.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist is this screen's list, so
            // events from another list do not change these controls.
            if (Radio163933.this.isPlayingThisPlaylist()) {
                RecyclerView.Adapter adapter;
                if ("com.mivorio.dev241078.app571636.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app571636.extra.PLAYER_TYPE", 0);
                    // Preparing and Playing show pause and stop blinking, Stopped resets progress
                    // to 0:00 and shows play, Paused shows play and starts blinking. After any
                    // state change the rows are redrawn.
                    switch(AudioService.PlaybackState.valueOf(stateText)) {
                        case Preparing:
                            if (Radio163933.this.audioService != null) {
                                Radio163933.this.setTrackTitle(Radio163933.this.audioService.getTrackTitle());
                            }

                            Radio163933.this.updatePlayPauseButtons(true);
                            if (Radio163933.this.titleBlinker != null && Radio163933.this.currentTimeView != null) {
                                Radio163933.this.titleBlinker.stop();
                                Radio163933.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio163933.this.seekBar != null) {
                                Radio163933.this.seekBar.setProgress(0);
                            }

                            Radio163933.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Radio163933.this.seekBar == null) {
                                Radio163933.this.seekBar = (SeekBar)Radio163933.this.findViewById(R.id.seekbar);
                            }

                            if (Radio163933.this.seekBar != null) {
                                Radio163933.this.seekBar.setProgress(0);
                            }

                            Radio163933.this.setCurrentTimeText("0:00");
                            Radio163933.this.updatePlayPauseButtons(false);
                            if (Radio163933.this.titleBlinker != null && Radio163933.this.currentTimeView != null) {
                                Radio163933.this.titleBlinker.stop();
                                Radio163933.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop a real title is blanked, but the no_track placeholder is
                            // left as it is.
                            if (Radio163933.this.statusText != null && !Radio163933.this.statusText.equals(Radio163933.this.getString(R.string.no_track))) {
                                Radio163933.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio163933.this.updatePlaybackUi();
                            Radio163933.this.updatePlayPauseButtons(true);
                            if (Radio163933.this.titleBlinker != null && Radio163933.this.currentTimeView != null) {
                                Radio163933.this.titleBlinker.stop();
                                Radio163933.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Radio163933.this.updatePlayPauseButtons(false);
                            if (Radio163933.this.titleBlinker != null) {
                                Radio163933.this.titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    adapter = Radio163933.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev241078.app571636.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio163933.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as position 0.
                        int position = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
                        Radio163933.this.seekBar.setProgress(position);
                        Radio163933.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev241078.app571636.extra.SEEK_POSITION", 0);
                        Radio163933.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev241078.app571636.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A real text arriving while the
                    // service is stopped and a real title is shown becomes "", so a stopped player
                    // is not shown as playing.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Radio163933.this.audioService != null && Radio163933.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio163933.this.statusText != null && !Radio163933.this.statusText.equals(Radio163933.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Radio163933.this.getString(R.string.no_track);
                    }

                    Radio163933.this.setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev241078.app571636.broadcast.TRACK_CHANGED".equals(action)) {
                    // TRACK_CHANGED is ignored. An ERROR broadcast shows its message in the title
                    // line when one is supplied.
                    if ("com.mivorio.dev241078.app571636.broadcast.ERROR".equals(action)) {
                        String msg = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE");
                        if (msg != null) {
                            Radio163933.this.setTrackTitle(msg);
                        }
                    }
                }
            }

        }
    }

    /**
     * Background pass over the playlist that reconciles each item's cache record with the cache
     * files on disk and with what the service is playing. onPostExecute redraws the rows when
     * anything changed, unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio163933 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean)result;
            if (!this.isCancelled() && needRefresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean needRefresh = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean currentIsPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = currentIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    needRefresh = false;
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached is unflagged when caching is off or
                                // its file is gone. A DOWNLOADED record that is not flagged
                                // becomes flagged if its file exists, or is reset to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.isCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED downloadable, non-live items are downloaded when
                                // auto-download is on. A PLAYING or STREAMING record for anything
                                // but the service's current item is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentIsPlaying || !isCurrent)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current item's record is set to STREAMING, PLAYING or PAUSED
                            // from the service. A service that is neither playing nor paused
                            // leaves it unchanged.
                            if (currentIsPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemState(uri, newState);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the record-versus-file reconciliation runs; playing
                    // states are left untouched.
                    int size = this.activity.playlist.size();
                    needRefresh = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return needRefresh;
        }
    }
}
