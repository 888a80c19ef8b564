/*
 * Runs playlist jobs on a worker thread: loading a playlist file, expanding the current playlist
 * from string-array resources, and saving a playlist. onHandleIntent handles LOAD, EXPAND and SAVE
 * intents one at a time, while CANCEL is handled in onStartCommand on the main thread so it can
 * flag work that is already queued or running. Each step records a PlaylistStatus both in the
 * volatile status field and in a private SharedPreferences file, so other components can ask
 * readStatus, isLoading and similar helpers without binding to the service. Outcomes go out as
 * local broadcasts. Loaded or expanded playlists become the static currentPlaylist and are handed
 * to AudioService.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio164269_PlaylistManager extends IntentService {
    /**
     * Every broadcast action and intent action starts with ACTION_PREFIX, which getActionPrefix
     * exposes. Extras use the separate EXTRA_PREFIX namespace.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev241078.app571636.Radio164269.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app571636.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the PREF_STATUS entry.
     */
    private static final String PREFS_FILE = "com.mivorio.dev241078.app571636.Radio164269.PlaylistManager";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILE_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLE_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTION_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPE_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * createLoadIntent always sets this extra to 0, which turns off the age check in loadPlaylist.
     * A LOAD intent without the extra gets a one-day limit instead.
     */
    private static final String EXTRA_MAX_AGE_MSECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * These four fields are volatile because onStartCommand and onDestroy read and write them on
     * the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value written by setStatus. The error and not-loaded broadcasts copy it
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    // Make the current playlist available to external code
    private static Playlist currentPlaylist;

    public Radio164269_PlaylistManager() {
        super("Radio164269_PlaylistManager");
    }

    /**
     * The expand job reads this as its source playlist and the save job writes it out.
     * broadcastPlaylistLoaded and broadcastExpandedPlaylist replace it.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper aContextWrapper) {
        return readStatus(aContextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so callers see a load in progress for the whole expand
     * job.
     */
    static boolean isLoading(ContextWrapper aContextWrapper) {
        PlaylistStatus aStatus = readStatus(aContextWrapper);
        return aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as busy saving, because an expand job can end with a save.
     */
    static boolean isBusySaving(ContextWrapper aContextWrapper) {
        PlaylistStatus aStatus = readStatus(aContextWrapper);
        return aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it works whether or not the service is running. It returns
     * UNKNOWN when nothing has been written yet. The stored string is always an enum name written
     * by writeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper aContextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences aPrefs = aContextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (aPrefs != null) {
            if (aPrefs.contains(PREF_STATUS))
                result = PlaylistStatus.valueOf(aPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Builds a LOAD intent with a max age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context aContext, String aFileName) {
        Intent i_ret = new Intent(ACTION_LOAD, null, aContext, Radio164269_PlaylistManager.class);
        i_ret.putExtra(EXTRA_FILENAME, aFileName);
        i_ret.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return i_ret;
    }

    /**
     * The field is set before the write so that a broadcast sent right after this call carries the
     * new status.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        writeStatus(PREF_STATUS, aStatus);
    }

    private void writeStatus(String aKey, PlaylistStatus aStatus) {
        SharedPreferences aSharedPreferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (aSharedPreferences != null) {
            SharedPreferences.Editor anEditor = aSharedPreferences.edit();
            if (anEditor != null) {
                anEditor.putString(aKey, aStatus.name());
                // commit writes synchronously, so once setStatus returns, a readStatus call from
                // any component sees the new value.
                anEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so no broadcast can be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, because in that state the loader
        // field holds the one savePlaylist uses.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String anAction = intent.getAction();
            if (ACTION_LOAD.equals(anAction)) {
                setStatus(PlaylistStatus.LOADING);
                final String aFile = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms. It applies only when the
                // extra is absent.
                long aMaxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 1000L * 60L * 60L * 24L);

                if (aFile != null && !"".equals(aFile)) {
                    Playlist aPlaylist = loadPlaylist(aFile, aMaxAgeMSecs);

                    // Cancellation takes precedence over the result, so a playlist read before the
                    // cancel is dropped. A null result covers STALE, NOT_FOUND and ERROR_LOADING,
                    // where ERROR_LOADING also covers a file that is not a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // The status is set before broadcastError because the broadcast copies the
                        // status field into EXTRA_STATUS.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(aFile, null);
                    } else if (aPlaylist == null)
                        broadcastPlaylistNotLoaded(aFile);
                    else
                        broadcastPlaylistLoaded(aFile, aPlaylist);
                } else {
                    // Reached when the filename is null or empty. No loader is created in that
                    // case.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(aFile, null);
                }
            } else if (ACTION_EXPAND.equals(anAction)) {
                setStatus(PlaylistStatus.EXPANDING);

                String aPlaylistId = null;
                String aFileName = null;
                String[] aFileNameArray;
                String[] aTitleArray;
                String[] aDescriptionArray;
                String[] aTrackTypeArray;
                boolean aSave = false;
                Playlist aPlaylist = null;
                // The source is captured once in a local, so a setCurrentPlaylist call made during
                // the job does not change which playlist is expanded.
                Playlist aSourcePlaylist = currentPlaylist;

                if (aSourcePlaylist != null) {
                    aPlaylistId = aSourcePlaylist.id;

                    // get the raw resource definitions
                    int aFileRes = intent.getIntExtra(EXTRA_FILE_RESID, 0);
                    // The four IDs must name string-array resources. They are read only when a
                    // source playlist exists.
                    int aTitleRes = intent.getIntExtra(EXTRA_TITLE_RESID, 0);
                    int aDescriptionRes = intent.getIntExtra(EXTRA_DESCRIPTION_RESID, 0);
                    int aTrackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPE_RESID, 0);

                    // check if the result should be saved after expanding
                    aFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still lets aSave be read.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(aFileName))
                        aSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources aResources = null;

                    // check if we have cancelled loading or creating
                    if (cancelled) {
                        // A cancel that arrived before this point stops the job before any
                        // expander is built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aSourcePlaylist.id);
                        return;
                    }
                    // load the raw resource definitions
                    else if (aSourcePlaylist != null && ((aResources = getResources()) != null)) {
                        // load the source playlist & create the PlaylistExpander
                        expander = new Playlist.PlaylistExpander(aSourcePlaylist.id, aSourcePlaylist.folder);
                        if (expander != null) {
                            // create the file list:
                            aFileNameArray = aResources.getStringArray(aFileRes);
                            aTitleArray = aResources.getStringArray(aTitleRes);
                            aDescriptionArray = aResources.getStringArray(aDescriptionRes);
                            aTrackTypeArray = aResources.getStringArray(aTrackTypeRes);

                            // pass on the remaining playlist fields
                            expander.description = aSourcePlaylist.description;
                            // The expander is built only from id and folder, so the remaining
                            // metadata is copied across by hand.
                            expander.imageUrl = aSourcePlaylist.imageUrl;
                            expander.author = aSourcePlaylist.author;
                            expander.link = aSourcePlaylist.link;

                            // do the work:
                            aPlaylist = expander.expand(aFileNameArray, aTitleArray, aDescriptionArray, aTrackTypeArray).build();
                        }
                    }

                    // check if we have cancelled expanding
                    if (expander != null && expander.isCancelled()) {
                        // Expander cancellation is checked before the result, so a playlist built
                        // before the cancel is dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylistId);
                    } else if (aPlaylist != null) {
                        // The order is: status EXPANDED, AudioService receives the expanded
                        // playlist, the broadcast swaps currentPlaylist to the expanded one, then
                        // the optional save moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // playlist is expanded, pass it on to the audio service
                        AudioService.onPlaylistExpanded(aPlaylist);

                        // send the broadcast on the newly expanded playlist
                        broadcastExpandedPlaylist(aPlaylist);

                        // and save if needed
                        if (aSave)
                            savePlaylist(aPlaylist, aFileName);
                    } else {
                        // Reached when getResources returned null or expand produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, aPlaylistId);
                    }
                } else {
                    // we have a playlistmanager, but don't have a loaded playlist!?
                    // should not happen
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is neither a file name nor a playlist id to report, so both extras are
                    // left out.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(anAction)) {
                // savePlaylist sets SAVING again and falls through to ERROR_SAVING if
                // currentPlaylist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(anAction)) {
                // this is dealt with in onStartCommand
                // as intents will not be executed when cancelled
                // do nothing here
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is busy with an earlier job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String anAction = intent.getAction();
            if (ACTION_CANCEL.equals(anAction)) {
                // cancel any running loading or expanding
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancellation, failure, a stale file, a missing file or an IOException,
     * leaving the matching status behind. On cancellation the status stays LOADING and the caller
     * sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String aFileName, long aMaxAgeMSecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before the load, so file age is measured against when
                // loading began.
                final long aStartLoadTime = System.currentTimeMillis();
                loader.load(Radio164269_PlaylistManager.this, aFileName);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (loader.isCancelled() || loader.hasFailed())
                    return result;

                // check age:
                long aFileAgeMSecs = aStartLoadTime - loader.lastModified;
                // Example with max age 86,400,000: a file modified 90,000,000 ms before the start
                // is stale. So is a file whose lastModified lies after the start, giving a
                // negative age. A max age of 0 or less skips this check.
                if (aMaxAgeMSecs > 0 && (aFileAgeMSecs < 0 || aFileAgeMSecs > aMaxAgeMSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = loader.createPlaylist(Radio164269_PlaylistManager.this);

                // FRESH is set and AudioService receives the playlist before onHandleIntent sends
                // the loaded broadcast.
                setStatus(PlaylistStatus.FRESH);
                // playlist is loaded, pass it on to the audio service
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException ex) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return result;
    }

    /**
     * Every path that does not return after a successful save ends in ERROR_SAVING and an error
     * broadcast. That includes a null playlist, a null or empty name, and an IOException.
     */
    private void savePlaylist(Playlist aPlaylist, String aFileName) {
        if (aPlaylist != null && aFileName != null && !"".equals(aFileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader while the status is SAVING keeps onDestroy from cancelling this
            // save's loader.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader != null) {
                try {
                    loader.save(Radio164269_PlaylistManager.this, aFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(aFileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFileName, null);
    }

    /**
     * The file name and playlist id are added only when non-null, so receivers must allow for
     * either one being missing.
     */
    private void broadcastError(String aFileName, String aPlaylistId) {
        Intent i_ret = new Intent();
        i_ret.setAction(BROADCAST_PLAYLIST_ERROR);
        i_ret.addCategory(Intent.CATEGORY_DEFAULT);
        i_ret.putExtra(EXTRA_STATUS, status.name());
        if (aFileName != null)
            i_ret.putExtra(EXTRA_FILENAME, aFileName);
        if (aPlaylistId != null)
            i_ret.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        broadcastManager.sendBroadcast(i_ret);
    }

    private void broadcastPlaylistLoaded(String aFileName, Playlist aPlaylist) {
        if (aPlaylist != null) {
            Intent i_ret = new Intent();
            i_ret.setAction(BROADCAST_PLAYLIST_LOADED);
            i_ret.addCategory(Intent.CATEGORY_DEFAULT);
            // set the loaded playlist as the current playlist in the manager
            currentPlaylist = aPlaylist;
            i_ret.putExtra(EXTRA_FILENAME, aFileName);
            i_ret.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
            broadcastManager.sendBroadcast(i_ret);
        }
    }

    private void broadcastPlaylistNotLoaded(String aFileName) {
        Intent i_ret = new Intent();
        i_ret.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i_ret.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells the receiver why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
        i_ret.putExtra(EXTRA_STATUS, status.name());
        i_ret.putExtra(EXTRA_FILENAME, aFileName);
        broadcastManager.sendBroadcast(i_ret);
    }

    private void broadcastSaved(String aFileName) {
        Intent i_ret = new Intent();
        i_ret.setAction(BROADCAST_PLAYLIST_SAVED);
        i_ret.addCategory(Intent.CATEGORY_DEFAULT);
        i_ret.putExtra(EXTRA_FILENAME, aFileName);
        broadcastManager.sendBroadcast(i_ret);
    }

    private void broadcastExpandedPlaylist(Playlist aPlaylist) {
        if (aPlaylist != null) {
            Intent i_ret = new Intent();
            i_ret.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i_ret.addCategory(Intent.CATEGORY_DEFAULT);
            // set the expanded playlist as the current playlist in the manager
            currentPlaylist = aPlaylist;
            i_ret.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
            broadcastManager.sendBroadcast(i_ret);
        }
    }
}
