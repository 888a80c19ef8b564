/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * to the app through LocalBroadcastManager. onHandleIntent dispatches on the intent action. A load
 * reads a file through PlaylistLoader and checks its age, an expand builds a larger playlist from
 * four string-array resources through PlaylistExpander and can save it afterwards, and a save
 * writes the current playlist. Every stage records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can query it through readStatus and the
 * isLoading, isSaving and isExpanding helpers. The latest loaded or expanded playlist is kept in a
 * static field shared with callers, and cancel intents are caught in onStartCommand before they
 * reach the worker queue.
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

import com.mivorio.dev241078.app571636.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app571636.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio163957_PlaylistManager extends IntentService
{
  /**
   * Shared by the action and broadcast names and returned by getPrefix, so receivers can match the
   * broadcasts sent here.
   */
  private static final String PREFIX = "com.mivorio.dev241078.app571636." +
    "Radio163957.PlaylistManager.";
  // Extras use a prefix without the "Radio163957" part
  private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app571636." +
    "PlaylistManager.";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String EXTRA_FILENAME =
    EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
    EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private static final String BROADCAST_PLAYLIST_LOADED =
    PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    PREFIX + "broadcast.ERROR";

  /**
   * Name of the private preferences file that holds the last status under the key PREF_STATUS.
   */
  private static final String PREFS_PLAYLIST_MANAGER =
    "com.mivorio.dev241078.app571636.Radio163957.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * broadcasts copy its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load or save and each expand, and kept in these fields so onStartCommand and
   * onDestroy can cancel the running job from the main thread.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  /**
   * Set only by a cancel intent and not cleared anywhere here, so later load and expand intents
   * handled by this instance report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  /**
   * Static so the playlist outlives the service instance; a successful load or expand sets it, and
   * expand and save read it.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public Radio163957_PlaylistManager()
  {
    super("Radio163957_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadFile accept a file of any age, whereas a load intent without this
   * extra gets a one-day limit in onHandleIntent.
   */
  static Intent buildLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
      Radio163957_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the loader neither failed nor was cancelled and the file is fresh
   * enough, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way. A cancelled load returns
   * null and leaves the status unchanged. For example, with a max age of 86,400,000 ms and a file
   * modified two days ago, the age is 172,800,000 ms, so the status becomes STALE and null is
   * returned.
   */
  private Playlist loadFile(String fileName, long maxAgeInMilliseconds)
  {
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before reading, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // If the loader was cancelled or failed without throwing, this returns null; only a
        // failure has set a status (ERROR_LOADING, above).
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // A negative age, from a modification time later than now, counts as stale unless the
          // max age is 0 or less.
          long ageInMilliseconds = now - loader.lastModified;
          if (maxAgeInMilliseconds <= 0 || (ageInMilliseconds >= 0 &&
            ageInMilliseconds <= maxAgeInMilliseconds))
          {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here; the broadcast to receivers is sent later, by
            // onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
          }
          else setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty file name skips the write. Both that case and an
   * IOException fall through to ERROR_SAVING and an error broadcast; only a completed save returns
   * early with SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      setStatus(PlaylistStatus.SAVING);
      // Held in the loader field, but onDestroy does not cancel it while the status is SAVING.
      loader = new PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  public static String getPrefix()
  {
    return PREFIX;
  }

  /**
   * commit writes synchronously, so the stored status matches the field before the next step runs.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. Stored strings come from saveStatus as
   * enum names, which valueOf turns back into constants.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(
      PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      if (preferences.contains(PREF_STATUS))
      {
        status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
          PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING;
  }

  private void saveStatus(String name, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences(
      PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(name,  status.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it must be set before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * The expander is cancelled whatever the status, but the loader is left alone during a save.
   */
  @Override
  public void onDestroy()
  {
    // Don't interrupt a save in progress
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isRunning() || loader.isPending()))
      {
        // Setting the state field directly is the cancellation path that loadFile later sees
        // through isCancelled.
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * IntentService runs this on its worker thread, one intent at a time.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Stored first, so isLoading is true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        if (fileName != null && !"".equals(fileName))
        {
          playlist = loadFile(fileName, maxAgeInMilliseconds);
          // Tested before the null check, because a cancelled load also returns null and would
          // otherwise be reported as NOT_LOADED.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so receivers that call getCurrentPlaylist get the new
              // playlist.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries STALE, NOT_FOUND or ERROR_LOADING from loadFile, so receivers can tell why
            // there is no playlist.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          // A missing or empty file name is reported as a load error without touching the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null)
        {
          final String playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          // All four extras must name string-array resources; getStringArray throws
          // Resources.NotFoundException for an id that names none, such as the default 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
            0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // An empty name turns saving off here, but a null name passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          boolean automaticallySave = !"".equals(fileName) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived earlier stops the expand before any resources are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new PlaylistExpander(playlist.id,
                playlist.folder);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(
                  descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expander is built with only the id and folder, so the remaining metadata is
                // copied from the source playlist.
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expander.author = playlist.author;
                expander.link = playlist.link;
                expandedPlaylist = expander.expand(files, titles, descriptions,
                  trackTypes).build();
              }
            }
          }
          // Cancellation is checked first, so a cancelled expand is reported as
          // CANCELLED_EXPANDING even if it produced a playlist.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before the broadcast and before any save.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs inside this same intent, so the status moves from EXPANDED to SAVING,
            // then to SAVED or ERROR_SAVING.
            if (automaticallySave)
            {
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Set here as well, so isSaving is true even when savePlaylist rejects its inputs at once.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(),
          intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread when the intent arrives, so a cancel takes effect while the worker is
   * still busy with an earlier intent. The intent is still passed to super and queued, and
   * onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        // Stopping the service also runs onDestroy, which repeats the cancellation of a loader or
        // expander that is still running or pending.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Reads the status field, so callers set the status before calling this; a null file name or
   * playlist id leaves that extra out.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
      playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastSaved(String fileName)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
