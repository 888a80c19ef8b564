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
 * This class defines an IntentService which loads, saves and expands
 * playlists in a background thread.
 * <p>
 * The current operation status is also written to shared preferences, so
 * other components can determine whether the service is busy.
 * <p>
 * A load request is created with {@link #createLoadIntent(Context, String)}.
 */
public class Radio163960_PlaylistManager extends IntentService {
	/**
	 * An action constant indicating an intent should be processed to load a
	 * playlist from a saved file.
	 */
	private static final String ACTION_LOAD_PLAYLIST =
		"com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.action.LOAD";
	/**
	 * An action constant indicating an intent should be processed to expand
	 * the current playlist.
	 */
	private static final String ACTION_EXPAND =
		"com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.action.EXPAND";
	/**
	 * An action constant indicating an intent should be processed to save the
	 * currently loaded playlist to a file.
	 */
	private static final String ACTION_SAVE =
		"com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.action.SAVE";
	/**
	 * An action constant indicating an intent should be processed to cancel any
	 * currently running loading, expanding, or saving operation.
	 */
	private static final String ACTION_CANCEL =
		"com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.action.CANCEL";
	/**
	 * An extra key storing the filename of the loaded or saved playlist.
	 */
	private static final String EXTRA_FILENAME =
		"com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME";
	/**
	 * An extra key storing a long integer holding the maximum age of a file to 
	 * load.  Files older than this are reported as stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * An extra key storing an integer holding the resource ID for an array
	 * of media files.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * An extra key storing an integer holding the resource ID for an array
	 * of titles corresponding to files in the array stored in EXTRA_FILES_RES_ID.
	 */
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * An extra key storing an integer holding the resource ID for an array
	 * of descriptions corresponding to files in the array stored in EXTRA_FILES_RES_ID.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * An extra key storing an integer holding the resource ID for an array
	 * of media types corresponding to files in the array stored in EXTRA_FILES_RES_ID.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * An extra key storing a boolean flag which should be set if the loaded playlist
	 * should be saved immediately after being expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * An extra key storing the currently running operation status value.
	 */
	private static final String EXTRA_STATUS =
		"com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS";
	/**
	 * An extra key storing the ID of a playlist.  This extra key should
	 * only be tested in response to a broadcast from this playlist manager.
	 */
	private static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev241078.app571636.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A broadcast message indicating the service has successfully loaded a
	 * playlist out of a file.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * A broadcast message indicating the service was unable to load a
	 * playlist from a file.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * A broadcast message indicating the service has successfully expanded a
	 * playlist.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * A broadcast message indicating the service has successfully saved a
	 * playlist to a file.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * A broadcast message indicating an error has occurred during a playlist operation.
	 */
	private static final String BROADCAST_ERROR =
		"com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.broadcast.ERROR";
	/**
	 * Indicates the most recent playlist status value reported by the current manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true once a cancel request has been received.
	 */
	private volatile boolean cancelled;
	/**
	 * Sends the BROADCAST_* messages locally for consumption by activities.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The loader used by the most recent load or save operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The expander used by the most recent expand operation.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the currently loaded playlist, for sharing with activities which
	 * cannot contact the service.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The name of the preference file where this PlaylistManager stores data.
	 */
	private static final String PREFS_NAME =
		"com.mivorio.dev241078.app571636.Radio163960.PlaylistManager";
	/**
	 * Returns the prefix that this PlaylistManager uses for its actions and
	 * broadcasts.
	 * @return the prefix.
	 */
	public static String getActionPrefix() {
		// Action and broadcast names share this prefix, so a receiver can filter on it. The
		// EXTRA_* keys use a shorter prefix and do not match it.
		return "com.mivorio.dev241078.app571636.Radio163960.PlaylistManager.";
	}
	/**
	 * Creates and returns an Intent that can be used to start this service to
	 * load a playlist from a saved file.
	 * @param context the Context which will be responsible for starting this service.
	 * @param filename the name of the playlist file to load.
	 * @return the new Intent.
	 */
	/* package */ static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio163960_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
								   context, Radio163960_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
		// would fall back to a one-day limit of 86,400,000 ms.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Creates a new empty PlaylistManager.
	 */
	public Radio163960_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Radio163960_PlaylistManager");
	}
	/**
	 * Retrieves the current playlist status from a preferences file.
	 * Clients can use this method to determine if the service is busy.
	 * @param context the context which will be used to retrieve the preference 
	 * file.
	 * @return the current status.
	 */
	/* package */ static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(Radio163960_PlaylistManager.PREFS_NAME,
										 Context.MODE_PRIVATE);
		// A file with no STATUS key yields UNKNOWN. This covers any run before the first setStatus
		// call.
		if ((prefs != null) && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant. Renaming a constant therefore breaks values already written
			// to prefs.
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	/**
	 * @return the currently loaded Playlist if one exists, null otherwise.
	 */
	/* package */ static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * @param context the context which will be used to read the shared prefs
	 * @return true if the manager is currently expanding a playlist, false otherwise
	 */
	/* package */ static boolean isExpanding(ContextWrapper context) {
		return (Radio163960_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * @param context the context which will be used to read the shared prefs
	 * @return true if the manager is currently loading or expanding a playlist, false otherwise
	 */
	/* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus managerState = Radio163960_PlaylistManager.readStatus(context);
		return (managerState == PlaylistStatus.LOADING) ||
			   (managerState == PlaylistStatus.EXPANDING);
	}
	/**
	 * @param context the context which will be used to read the shared prefs
	 * @return true if the manager is currently saving or expanding a playlist, false otherwise
	 */
	/* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus managerState = Radio163960_PlaylistManager.readStatus(context);
		return (managerState == PlaylistStatus.SAVING) ||
			   (managerState == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Cancel any loader or expander which is still pending or running,
		// unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// onHandleIntent runs on the IntentService worker thread, while onStartCommand and
		// onDestroy run on the main thread. This is why status, cancelled, loader and expander are
		// volatile.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
					intent.getStringExtra(Radio163960_PlaylistManager.EXTRA_FILENAME);
				long maxAge =
					intent.getLongExtra(Radio163960_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
										24*60*60*1000L);
				// A null or empty name fails without creating a loader. broadcastError adds the
				// filename extra only when the name is not null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// The playlist itself might be null if there are errors
					// loading from the file.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Check if the load operation was cancelled, and if not, broadcast
					// an update.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set inside loadPlaylist tells receivers the cause: STALE,
						// NOT_FOUND or ERROR_LOADING. A load that fails without an exception
						// leaves LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get an in-memory variant of the loaded playlist.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// The ID is captured here so every later error broadcast reports the playlist
					// that was requested.
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// Extract other information stored in the bundle.
					int filesResId = intent.getIntExtra(Radio163960_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Radio163960_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Radio163960_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Radio163960_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio163960_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns off the save. A null filename with the flag set
					// still reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(Radio163960_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// Check if this ACTION_EXPAND operation was cancelled, and if not, perform
					// the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						// Get the resources from the context to extract the arrays necessary
						// to expand the playlist.
						Resources resources = getResources();
						if (resources != null) {
							// The field is replaced before expanding, so a cancel request arriving
							// during expand() reaches this expander.
							this.expander = new Playlist.PlaylistExpander(playlist.id,
																		  playlist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check if the expander completed normally or was cancelled.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						// Something went wrong during the expansion process, the returned
						// playlist is null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Playlist expansion succeeded.  Set the appropriate playlist status
						// and broadcast the expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers read
							// the expanded playlist.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast. The status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist itself reports a missing current playlist or filename as
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles cancel requests immediately, then delegates to the super class.
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the running loader and expander, then stop the service.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf does not interrupt the worker thread. The running operation sees the
				// cancelled state through the loader, the expander or this flag.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Marks the specified playlist as currently active.
	 * @param playlist the playlist which should be shared.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Loads a playlist file.  This method must never be called on the main thread.
	 * @param filename the name of the file to load as a playlist.
	 * @param maxAge the maximum age of the file in milliseconds, or 0 for no limit.
	 * @return the loaded playlist, or null if it could not be loaded or was stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Mark current time before loading begins.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					// The load has been cancelled or failed, a null result
					// will be returned to the caller.
					result = null;
				} else {
					// The load has completed.  If the playlist is stale, set the
					// STALE status and return null.
					long age = currentTime - loader.lastModified;
					// A maxAge of 0 or less accepts any file. Otherwise the age must lie between 0
					// and maxAge inclusive. For example, with maxAge 86,400,000 an age of
					// 90,000,000 is STALE, and a timestamp in the future, giving a negative age,
					// is also STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						// The playlist is not too old, return the loaded playlist.
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads, never about stale or failed
						// ones.
						AudioService.onPlaylistLoaded(result);
					} else {
						// Set the returned result to null and the status to STALE.
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * Saves a playlist file.  This method must never be called on the main thread.
	 * @param playlist the playlist to save.
	 * @param filename the name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) ||
			(filename == null) || "".equals(filename)) {
			// There is nothing to save, or no file to save to.  Report the
			// save failure and return.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the load loader, so cancel requests and onDestroy act on
			// this save.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * Change the playlist manager status to the specified value.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the broadcasts read this.status.
		// Callers must call setStatus before broadcasting.
		this.status = status;
		// Write the status value to shared prefs, allowing components started outside the
		// playlist manager to determine if the manager is busy.
		persistStatus("STATUS", status);
	}
	/**
	 * Notifies interested listeners that a playlist has successfully been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent updateIntent = new Intent();
		updateIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(updateIntent);
	}
	/**
	 * Writes the playlist status to shared preferences, allowing other components
	 * to determine when the service is busy.
	 * @param key the key to write to the shared preference file.
	 * @param status the value to write.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
													   Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes to disk synchronously. The status is stored before the next step
				// runs, and this is acceptable because every caller is on the worker thread.
				editor.commit();
			}
		}
	}
	/**
	 * Broadcast an Intent which will report the error to clients listening for it.
	 * @param filename the playlist filename, or null
	 * @param playlistId the playlist ID, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio163960_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio163960_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Radio163960_PlaylistManager.EXTRA_FILENAME,
							   filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Radio163960_PlaylistManager.EXTRA_PLAYLIST_ID,
							   playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
