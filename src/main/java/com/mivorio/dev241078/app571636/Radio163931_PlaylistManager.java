/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Every step records a PlaylistStatus in an instance field and in private
 * shared preferences, so readStatus and the is* helpers can query progress from any
 * ContextWrapper. A loaded or expanded playlist is kept in a static field shared across the
 * process; expand and save read that field, so it must be set first, by a load or by
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, which flags
 * or cancels the loader and expander that the worker thread checks.
 */
package com.mivorio.dev241078.app571636;

import static com.mivorio.dev241078.app571636.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * loading, expanding and saving requests in a service on a separate handler thread.
 */
public class Radio163931_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts both derive from this prefix, and broadcasts add "broadcast." where
     * actions add "action.", so no broadcast name equals an action name.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev241078.app571636.Radio163931.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Actions

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Parameters
    public static final String EXTRA_PARAM_PREFIX = "com.mivorio.dev241078.app571636.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PARAM_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PARAM_PREFIX + "FILES_RES_ID";
    /**
     * onHandleIntent reads this with a default of one day; createLoadIntent puts 0, which turns
     * the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PARAM_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PARAM_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + "TRACK_TYPES_RES_ID";

    // State
    private static final String PREFS_NAME = "com.mivorio.dev241078.app571636.Radio163931.PlaylistManager";
    /**
     * Preferences key under which setStatus stores the status as its enum name.
     */
    private static final String STATE_STATUS = "STATUS";

    // Static state
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it outlives each service instance and is shared with other components through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Returns UNKNOWN when nothing was stored yet; otherwise the stored name goes through valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATE_STATUS)) {
                String statusName = prefs.getString(STATE_STATUS, UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio163931_PlaylistManager.readStatus(context);
        return EXPANDING.equals(status);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand request can
     * end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Radio163931_PlaylistManager.readStatus(context);
        return LOADING.equals(status) || EXPANDING.equals(status);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Radio163931_PlaylistManager.readStatus(context);
        return SAVING.equals(status) || EXPANDING.equals(status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Instance state
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread in onHandleIntent is using them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    public Radio163931_PlaylistManager() {
        // The name is handed to IntentService, which uses it for its worker thread.
        super("Radio163931_PlaylistManager");
    }

    /**
     * Returns null unless a fresh playlist was built. The status is then STALE, NOT_FOUND or
     * ERROR_LOADING (also when the loader failed), or stays unchanged when it was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so a slow load does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(Radio163931_PlaylistManager.this, filename);
                // A failed load sets ERROR_LOADING and then falls through; the next check excludes
                // failures, so the method returns null with that status.
                if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastMod = loader.lastModified;
                    long age = now - lastMod;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(STALE);
                    } else {
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // stores it as the current playlist and broadcasts it.
                        playlist = loader.createPlaylist(Radio163931_PlaylistManager.this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException nfe) {
                // FileNotFoundException is an IOException, so this catch comes first to report a
                // missing file as NOT_FOUND rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS; the filename and playlist id extras are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A maximum age of 0 accepts the file however old it is; the intent still has to be passed to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio163931_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process; every result of this service is sent
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through the loader field, so the loader is not cancelled while SAVING;
        // a pending or running load is cancelled by setting its state directly.
        if (status != SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so the is* helpers see work in
                // progress from the start.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that was built
                    // anyway is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so a receiver can
                            // read it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist and no cancellation: EXTRA_STATUS carries the reason
                        // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                final Playlist currentPlaylist = Radio163931_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each id defaults to 0 when absent and is read below with getStringArray, so
                    // the caller passes all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist newPlaylist = null;
                    // Expand
                    if (cancelled) {
                        // A cancel that arrived before expansion ends the request here, before the
                        // expander is created.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander takes the current playlist's id and folder and
                            // replaces the field, so onStartCommand and onDestroy cancel this one.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's metadata, and
                                // expand then receives the arrays read from resources.
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                // build turns the expanded track lists into the playlist that
                                // replaces the current one.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Report the outcome
                    if (expander != null && expander.isCancelled()) {
                        // An expander cancelled during expand reports CANCELLED_EXPANDING even
                        // when a playlist was built.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService gets the expanded playlist first, then it becomes current
                        // and its id is broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs within this same request, so the status moves on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand: neither a playlist id nor a filename goes
                    // into the error broadcast.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(Radio163931_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
            // takes effect at once instead of waiting behind queued requests.
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared in this instance, so later load and expand requests it
                // handles are reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails the save at once, without touching the
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            // The saving loader replaces the loader field, and the SAVING status keeps onDestroy
            // from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio163931_PlaylistManager.this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read through readStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Each status change goes through here, keeping the field and the stored value the same.
        this.status = status;
        saveStatus(STATE_STATUS, status);
    }
}
