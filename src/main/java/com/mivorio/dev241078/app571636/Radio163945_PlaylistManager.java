package com.mivorio.dev241078.app571636;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages playlists.  It can load a playlist from a track-list
 * file, expand the current playlist from resource arrays and save the
 * current playlist to a file.
 */
public class Radio163945_PlaylistManager extends IntentService {

    /**
     * The playlist that was most recently loaded or expanded by the
     * PlaylistManager, or <code>null</code> if no playlist has been loaded.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate(). Every result goes out through LocalBroadcastManager, so only receivers in
     * this app's process get it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread,
     * while onHandleIntent() runs on the IntentService worker thread. Without volatile, writes on
     * one thread might not be seen on the other.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is the in-memory copy of the status. Other components read the copy that setStatus()
     * also writes to SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Radio163945_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio163945_PlaylistManager");
    }

    /**
     * Creates an Intent for a ACTION_LOAD operation that accepts a playlist
     * file of any age.
     *
     * @param context the Context for creating the Intent.
     * @param filename the name of the track-list file.
     * @return the Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio163945_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 means any age, because loadPlaylist() accepts any file when
        // maxAgeMillis <= 0. If the extra were left out, the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the status of the last playlist operation.
     *
     * @param context a (Activity) Context for retrieving the status from the
     * PlaylistManager's shared preferences.
     * @return the PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // If the file or key is missing, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = status.name();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            statusName = prefs.getString(PREFS_STATUS, statusName);
            // Statuses are stored by enum constant name. If a constant is renamed, valueOf()
            // throws for any value stored under the old name.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * Handles an Intent.
     *
     * @param intent the Intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set and stored first, so isLoadingOrExpanding() returns true
                // elsewhere for the whole time the load blocks.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default of one day (86,400,000 ms) applies.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // A missing or empty filename fails before any loader is created. When filename is
                // null, the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // This runs on the worker thread and blocks. loadPlaylist() sets the result status
                // (FRESH, STALE, NOT_FOUND or ERROR_LOADING) itself.
                Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, because ACTION_CANCEL is handled
                // on another thread in onStartCommand(). A cancelled load reports
                // CANCELLED_LOADING even if a playlist came back, and currentPlaylist is left
                // unchanged.
                if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, and before the broadcast is
                        // sent. Receivers that call getCurrentPlaylist() therefore see the new
                        // playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The broadcast carries the status loadPlaylist() left behind, so receivers
                    // can tell a stale file from a missing or unreadable one.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a concurrent setCurrentPlaylist()
                // cannot change the playlist part-way through the expansion.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // All four resource ids must be supplied. A missing extra yields 0, which is not a
                // valid resource id, so getStringArray() throws Resources.NotFoundException for
                // it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving requires both a non-empty filename and the flag. A null filename passes
                // this test, but savePlaylist() then rejects it and reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                Playlist playlist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander =
                                new Playlist.PlaylistExpander(current.id,
                                        current.folder);
                        if (this.expander != null) {
                            String[] files =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // The expander is seeded with the current playlist's metadata before the
                            // resource arrays are passed to expand().
                            expander.description = current.description;
                            expander.imageUrl = current.imageUrl;
                            expander.author = current.author;
                            expander.link = current.link;
                            playlist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before success, so a cancelled expansion never replaces
                // currentPlaylist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // As in loading, the playlist is replaced before the broadcast so
                        // receivers see the expanded one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, on the same worker thread. It
                    // overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
                    if (save) {
                        this.savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist may be null here. savePlaylist() then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
                return;
            }
        }
    }

    /**
     * Creates the PlaylistLoader and runs it to load a playlist.
     *
     * @param filename the filename of the playlist track-list.
     * @param maxAgeMillis the maximum age of the playlist file, or a value
     * less than or equal to zero for any age.
     * @return the new Playlist, or <code>null</code> on error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return(playlist);
        }
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward its age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            long lastModified;
            // A loader that failed without throwing has set ERROR_LOADING above; a cancelled one
            // sets no status here. Either way null is returned.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                lastModified = this.loader.lastModified;
                // For example, a file modified 25 hours ago gives age 90,000,000 ms. With the
                // default maximum of 86,400,000 ms it is STALE. A negative age (a modification
                // time in the future) also counts as STALE unless any age is accepted.
                long age = now - lastModified;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    // A maxAgeMillis less than or equal to zero accepts a
                    // playlist of any age; otherwise the playlist is only
                    // loaded if it is not older than maxAgeMillis.
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(playlist);
    }

    /**
     * Saves a playlist to local storage.
     *
     * @param playlist the Playlist to save.
     * @param filename the target filename for the track list.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, so onDestroy() checks for SAVING and leaves a
            // save in progress running to completion.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * This method is called by onHandleIntent to set this.status after an IO
     * operation.  The status is also stored into SharedPreferences.
     *
     * @param status the status to use.
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the stored preference are always updated together. Other components can
        // only read the stored copy, through getStatus().
        this.status = status;
        this.putStatus(PREFS_STATUS, this.status);
    }

    /**
     * Sends a broadcast to notify other components that the playlist has been
     * saved.
     *
     * @param filename the name of the file where the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts an error result with optional filename and playlistId.
     *
     * @param filename the filename, or <code>null</code>.
     * @param playlistId the playlistId, or <code>null</code>.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Stores an arbitrary playlist status value in this object's shared
     * preferences.
     *
     * @param key the status variable name.
     * @param value the status variable value.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit() writes synchronously, which is acceptable on the worker thread.
                // getStatus() sees the new value as soon as setStatus() returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns the currently loaded playlist.
     *
     * @return the playlist that was most recently loaded or expanded by the
     * PlaylistManager, or <code>null</code> if no playlist has been loaded.
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Answers whether the PlaylistManager is currently expanding a playlist.
     *
     * @param context a (Activity) Context for retrieving the status from the
     * PlaylistManager's shared preferences.
     * @return <code>true</code> if the PlaylistManager is currently expanding
     * a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.EXPANDING);
    }

    /**
     * Answers whether the PlaylistManager is currently loading or expanding a
     * playlist.
     *
     * @param context a (Activity) Context for retrieving the status from the
     * PlaylistManager's shared preferences.
     * @return <code>true</code> if the PlaylistManager is currently loading or
     * expanding a playlist.
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Answers whether the PlaylistManager is currently saving or expanding a
     * playlist.
     *
     * @param context a (Activity) Context for retrieving the status from the
     * PlaylistManager's shared preferences.
     * @return <code>true</code> if the PlaylistManager is currently saving or
     * expanding a playlist.
     *
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Initialize this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Prepares to destroy this service.  Cancels the loader if it is active,
     * but never cancels a saver that is saving the current playlist.
     */
    @Override
    public void onDestroy() {
        // A loader used for saving is never cancelled here. An expander is always cancelled if it
        // is pending or running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called when this Intent receives a startService Intent.  If the Intent
     * action is ACTION_CANCEL then cancel the loader and the expander and
     * stop this service.
     *
     * @param intent the Intent sent by startService
     * @param flags flags of the Intent
     * @param startId a unique integer representing this specific request
     * @see android.app.IntentService#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling has to happen here on the main thread. Otherwise the CANCEL intent would sit
        // in the queue until the running load or expand finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This.cancelled is declared volatile since it may be written by a
            // different thread (the one whose onStartCommand() is called).
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent() ignores it.
        return(super.onStartCommand(intent, flags, startId));
    }

    /**
     * The prefix for all Intent actions and broadcasts for PlaylistManager.
     */
    final private static String ACTION_PREFIX = getActionPrefix();
    /**
     * Broadcast actions share the action prefix. Extra keys use the separate EXTRA_PREFIX.
     */
    final private static String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX + "broadcast.";

    /**
     * The prefix for all Intent extra data keys for PlaylistManager.
     */
    final private static String EXTRA_PREFIX =
            "com.mivorio.dev241078.app571636.PlaylistManager.extra.";

    /**
     * Intent action to load a playlist.  The EXTRA_FILENAME is used to specify
     * the filename.
     */
    final private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Optional Intent extra data to specify the playlist file maximum age.  If
     * this is omitted, it defaults to DEFAULT_PLAYLIST_MAX_AGE_MILLISECS.
     */
    final private static String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Intent action to expand the currently loaded playlist.
     */
    final private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Intent extra data giving the resource id of the string array of track
     * files.
     */
    final private static String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Intent extra data giving the resource id of the string array of track
     * titles.
     */
    final private static String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Intent extra data giving the resource id of the string array of track
     * descriptions.
     */
    final private static String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Intent extra data giving the resource id of the string array of track
     * types.
     */
    final private static String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Optional boolean Intent extra data; when <code>true</code> the expanded
     * playlist is saved to the file given by EXTRA_FILENAME.
     */
    final private static String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Intent action to save the current playlist to the file given by the
     * EXTRA_FILENAME extra.
     */
    final private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Intent action to cancel a running load or expand operation.
     */
    final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent data key to indicate the filename for a playlist.
     */
    final private static String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";


    /**
     * Intent action for an Intent that is broadcast when the PlaylistManager
     * has expanded a playlist.
     */
    final private static String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * This Intent extra is used to communicate information related to errors
     * back to the Activity that invoked PlaylistManager.
     */
    final private static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Intent action for an Intent that is broadcast when the PlaylistManager
     * has saved a playlist.
     */
    final private static String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Intent action for an Intent that is broadcast when the PlaylistManager
     * has loaded a playlist.
     */
    final private static String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * Intent action for an Intent that is broadcast when an error occurs in
     * the PlaylistManager
     */
    final private static String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Intent action for an Intent that is broadcast when the PlaylistManager
     * fails to load a playlist.
     */
    final private static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Intent data key for the ID of the playlist that an Intent pertains to.
     */
    final private static String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The name of the SharedPreferences file that PlaylistManager uses to store
     * its status.
     */
    final private static String PREFS_FILE =
            "com.mivorio.dev241078.app571636.Radio163945.PlaylistManager";

    /**
     * The SharedPreferences key under which PlaylistManager stores the status
     * of the last playlist operation.
     */
    final private static String PREFS_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. This applies only when a load intent
     * has no max-age extra.
     */
    final private static long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Every action and broadcast name is built from this prefix, so changing it changes every
     * string that senders and receivers must match.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app571636.Radio163945.PlaylistManager.";
    }

}
