/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * memory and in private SharedPreferences, so the static status helpers can check progress without
 * a service instance. The static currentPlaylist passes playlists between steps: a load or expand
 * stores its result there before broadcasting, and save and expand read from it. Cancellation
 * arrives through onStartCommand on the main thread, which flags the service and the active loader
 * or expander while the worker may still be busy.
 */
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

public class Radio163953_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; CANCEL is also acted on in onStartCommand before it is
     * queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts sent back to the app; ERROR and PLAYLIST_NOT_LOADED carry
     * the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app571636.Radio163953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * These extra keys lack the Radio163953 segment, so unlike the action constants they do not
     * start with getPackagePrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app571636.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Private preferences file that holds only the last status name, under
     * SHARED_PREFERENCES_KEY_STATUS.
     */
    private static final String SHARED_PREFERENCES_FILENAME = "com.mivorio.dev241078.app571636.Radio163953.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives any one service instance; LOAD and EXPAND write it, SAVE and EXPAND
     * read it.
     */
    private static Playlist currentPlaylist;

    public Radio163953_PlaylistManager() {
        super("Radio163953_PlaylistManager");
        // Sets only the in-memory status; the stored status keeps whatever was last committed
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant above, so callers can filter
     * those actions by prefix.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev241078.app571636.Radio163953" + ".PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio163953_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than a live instance, so the answer is the last status
     * committed by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedPlaylistStatus = getStoredStatus(contextWrapper);
        return storedPlaylistStatus == PlaylistStatus.LOADING || storedPlaylistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedPlaylistStatus = getStoredStatus(contextWrapper);
        return storedPlaylistStatus == PlaylistStatus.SAVING || storedPlaylistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedPlaylistStatus = getStoredStatus(contextWrapper);
        return storedPlaylistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the built playlist only when the load succeeded, was not cancelled and the file is
     * fresh; otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND, or leaves it
     * at LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so the file age is measured from the start of the request, not
                // its end.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a max age of 86,400,000 and a file written 90,000,000 ms earlier
                    // gives STALE; a negative age, from a modification time after now, also counts
                    // as stale.
                    long fileAgeMillisecs = now - playlistLoader.lastModified;
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; valueOf needs the stored text to be an
     * exact constant name, which storeStatus writes via name().
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Call this before any broadcast that reports status, since broadcastError and the not-loaded
     * broadcast read this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(SHARED_PREFERENCES_KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is updated before the next
                // step or broadcast.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A missing playlist or a null or empty filename reports ERROR_SAVING at once, and no file
        // is written.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist to save and kept in the field; onDestroy
            // sees status SAVING and leaves it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;

            try {
                playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save under way is not marked cancelled; pending or running loads
        // and expansions are.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 24 hours (86,400,000 ms);
                // createLoadIntent always passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation wins over a result: even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING. The cancelled flag is never cleared, so it
                    // applies to every later intent this instance handles.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast an Intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, because receivers may call getCurrentPlaylist as
                            // soon as the broadcast is delivered on the main thread.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast an Intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is the one loadPlaylist left behind, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; null ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist; without one nothing is expanded, and
                // the flow ends in ERROR_EXPANDING with a null playlist id.
                Playlist inputPlaylist = currentPlaylist;
                String playlistId = null, playlistFilename = null;
                boolean saveExpandedPlaylist = false;
                Playlist expandedPlaylist = null;
                String[] fileNames = null, trackTitles = null, trackDescriptions = null, trackTypes = null;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // Each ID defaults to 0; getStringArray throws Resources.NotFoundException for
                    // an ID that does not exist, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read unless the filename is empty; a null filename still
                    // reads it, and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(playlistFilename))
                        saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.folder);
                            if (playlistExpander != null) {
                                fileNames = resources.getStringArray(filesResId);
                                trackTitles = resources.getStringArray(titlesResId);
                                trackDescriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // These fields are copied from the input so the expanded playlist
                                // keeps the same description, image URL, author and link.
                                expander.description = inputPlaylist.description;
                                expander.imageUrl = inputPlaylist.imageUrl;
                                expander.author = inputPlaylist.author;
                                expander.link = inputPlaylist.link;
                                expandedPlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked after expand returns, so a cancellation during expansion discards any
                // result it built.
                if (inputPlaylist != null && playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast an Intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending so receivers that read getCurrentPlaylist
                            // see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the broadcast, so the final stored status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveExpandedPlaylist) savePlaylist(expandedPlaylist, playlistFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Carries only the filename; receivers learn of the save but get no playlist id.
     */
    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so setStatus must run first; the filename and id extras are added
     * only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(playlistFilename != null) intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be mid-request, so it flags cancellation
        // directly instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) playlistExpander.cancel();
            // Stopping the service leads to onDestroy, which also cancels anything still pending
            // or running.
            stopSelf();
        }
        // The intent still goes to super, which queues it; onHandleIntent then does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
