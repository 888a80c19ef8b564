/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Each step records a PlaylistStatus both
 * in the status field and in a private SharedPreferences file, so other components can poll it
 * through readStatus and the static predicates while broadcasts carry the same status name. The
 * static currentPlaylist is what a load or expand publishes and what a later expand or save works
 * on. Cancel requests are caught in onStartCommand on the main thread, which marks the live loader
 * and expander cancelled; the worker checks those marks after each long step.
 */
package com.mivorio.dev241078.app571636;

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

public class Radio163933_PlaylistManager
    extends IntentService {
  private static final String ACTION_PREFIX
      = "com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.action.";
  private static final String BROADCAST_PREFIX
      = "com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.broadcast.";

  /**
   * Private preferences file holding only the last PlaylistStatus name under STATUS_KEY; written
   * by saveStatus and read by readStatus.
   */
  private static final String PREFS_FILENAME
      = "com.mivorio.dev241078.app571636.Radio163933.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  private static final String EXTRA_STATUS
      = "com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID
      = "com.mivorio.dev241078.app571636.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILENAME
      = "com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS
      = "com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING
      = "com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID
      = "com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID
      = "com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID
      = "com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID
      = "com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  /**
   * Static so it outlives each service instance: a load or expand publishes here, and a later
   * expand, save or getCurrentPlaylist reads it.
   */
  private static Playlist currentPlaylist;

  /**
   * These three are volatile because onStartCommand and onDestroy touch them on the main thread
   * while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio163933_PlaylistManager() {
    super("Radio163933_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the loader is left alone, so destroying the service does not mark an
    // ongoing save cancelled; an expander is cancelled whenever it is still pending or running.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent
          .getStringExtra(EXTRA_FILENAME);
      // defaults to one day when the extra is missing
      final long maxAgeMillisecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS,
          DateUtils.DAY_IN_MILLIS);

      // A null or empty filename skips loading and ends as ERROR_LOADING with an error broadcast.
      if (filename != null && !"".equals(filename)) {
        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // A cancel from onStartCommand may land while loadPlaylist runs; the flag, the loader
        // state or a cancelled expander from an earlier expand all give CANCELLED_LOADING, even
        // when a playlist came back.
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            final Intent successIntent = new Intent();
            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing the playlist before the broadcast lets receivers read it through
            // getCurrentPlaylist.
            Radio163933_PlaylistManager.currentPlaylist = playlist;
            successIntent.putExtra(EXTRA_FILENAME, filename);
            successIntent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);
            broadcastManager.sendBroadcast(successIntent);
          }
          return;
        }

        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, the last
        // also when the loader reported failure.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        errorIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(errorIntent);

        return;
      }

      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);

      return;
    }
    if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist a prior load, expand or setCurrentPlaylist left; without
      // one the request ends as ERROR_EXPANDING with no ids.
      Playlist playlist = currentPlaylist;
      if (playlist != null) {
        final String playlistId = playlist.id;
        // All four array ids are needed; a missing extra gives 0, which is not a valid resource
        // id.
        int filesResId = intent
            .getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(
            EXTRA_TITLES_RES_ID, 0);
        int descResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent
            .getStringExtra(EXTRA_FILENAME);
        // Example: a null filename with the flag true gives true here, since "".equals(null) is
        // false; savePlaylist then rejects the null name and reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(
                EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist = null;
        if (cancelled) {
          // A cancel is reported once, and the request ends there.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources res = getResources();
          if (res != null) {
            // Kept in the field so a cancel through onStartCommand or onDestroy can reach it
            // mid-expand; it takes id and folder from the current playlist, and the next lines
            // copy its other details.
            expander = new Playlist.PlaylistExpander(
                playlist.id, playlist.folder);
            if (expander != null) {
              final String[] files = res
                  .getStringArray(filesResId);
              final String[] titles = res
                  .getStringArray(titlesResId);
              final String[] descriptions = res
                  .getStringArray(descResId);
              final String[] tracktypes = res
                  .getStringArray(trackTypesResId);
              expander.description = playlist.description;
              expander.imageUrl = playlist.imageUrl;
              expander.author = playlist.author;
              expander.link = playlist.link;
              // The arrays go in as files, titles, descriptions and track types, and the result of
              // expand is built into the new Playlist.
              expandedPlaylist = expander.expand(files,
                  titles, descriptions, tracktypes)
                  .build();
            }
          }
        }

        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // AudioService hears of the new playlist before the broadcast, and an asked-for save runs
        // last, moving the status on to SAVING and then SAVED or ERROR_SAVING.
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            final Intent successIntent = new Intent();
            successIntent
                .setAction(BROADCAST_PLAYLIST_EXPANDED);
            successIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
            Radio163933_PlaylistManager.currentPlaylist = expandedPlaylist;
            successIntent.putExtra(EXTRA_PLAYLIST_ID,
                expandedPlaylist.id);
            broadcastManager.sendBroadcast(successIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
          return;
        }

        // Reached when getResources returned null or no playlist was built; the error names the
        // source playlist's id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);

        return;
      }

      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);

      return;
    }
    // Saves whatever currentPlaylist holds; a null playlist or a null or empty filename ends as
    // ERROR_SAVING inside savePlaylist.
    if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = currentPlaylist;
      final String filename = intent
          .getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);

      return;
    }
    // A cancel was already acted on in onStartCommand when it arrived, so dequeuing it here leaves
    // nothing to do.
    if (ACTION_CANCEL.equals(action)) {
      return;
    }
  }

  /**
   * Returns a playlist only when the file loads and is young enough, setting FRESH; otherwise null
   * with STALE, NOT_FOUND or ERROR_LOADING, or LOADING on cancel. Example: with the one-day limit
   * of 86,400,000 ms and a file modified 90,000,000 ms before loading, the result is STALE.
   */
  private Playlist loadPlaylist(final String filename,
      final long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load so the time spent reading does not count toward the file's age.
        final long loadTimeMillisecs = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (loader.isCancelled() || loader.hasFailed()) {
          return null;
        }
        final long ageMillisecs = loadTimeMillisecs
            - loader.lastModified;
        // a non-positive maximum age accepts any saved playlist
        if (maxAgeMillisecs > 0
            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
          // Ages below zero, where lastModified lies after the load started, count as stale just
          // like ages above the limit.
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes the playlist through a PlaylistLoader wrapping it and broadcasts PLAYLIST_SAVED, or
   * sets ERROR_SAVING and broadcasts an error carrying the filename.
   */
  private void savePlaylist(final Playlist playlist,
      final String filename) {
    if (playlist == null
        || filename == null
        || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replacing the loader field means a later cancel in onStartCommand marks this saving loader,
    // while onDestroy leaves it alone because status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Each status change goes to both the volatile field, for broadcasts from this instance, and the
   * preferences file, for readers in other components.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void saveStatus(final String key,
      final PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(
        PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is in place before the broadcast that
        // follows on this thread.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status was ever stored; a stored name must match a PlaylistStatus
   * constant for valueOf.
   */
  static PlaylistStatus readStatus(final ContextWrapper wrapper) {
    PlaylistStatus value = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper
        .getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS_KEY)) {
        final String name = prefs.getString(STATUS_KEY,
            PlaylistStatus.UNKNOWN.name());
        value = PlaylistStatus.valueOf(name);
      }
    }
    return value;
  }

  static boolean isExpanding(final ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
    final PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
    final PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Errors carry the current status name so receivers can tell a cancel from a failure; filename
   * and playlist id are added only when non-null.
   */
  private void broadcastError(final String filename,
      final String playlistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedIntent);
  }

  /**
   * Runs on the main thread as each start arrives, unlike onHandleIntent, which waits its turn;
   * that is how a cancel reaches a load or expand already running.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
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

    return super.onStartCommand(intent, flags, startId);
  }

  public static String getPackagePrefix() {
    return "com.mivorio.dev241078.app571636.Radio163933.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Passes a maximum age of 0, so the load accepts a saved playlist of any age instead of the
   * one-day default.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Radio163933_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Lets other code seed the playlist that EXPAND and SAVE operate on, without a load.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Radio163933_PlaylistManager.currentPlaylist = currentPlaylist;
  }
}
