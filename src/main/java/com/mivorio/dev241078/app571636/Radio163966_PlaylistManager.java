/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is written to private SharedPreferences so other components can query it
 * through the static helpers. Outcomes go out as local broadcasts. Load reads a file through
 * Playlist.PlaylistLoader, checks its age, hands the result to AudioService and keeps it in the
 * static lastPlaylist. Expand and save work from lastPlaylist, so a load or setLastPlaylist must
 * come first. A cancel intent is caught in onStartCommand on the main thread, which sets volatile
 * flags the worker checks after its work returns.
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

public class Radio163966_PlaylistManager extends IntentService {

	/**
	 * Every action, broadcast and preference name is built from this prefix, so changing it
	 * changes every string that senders and receivers must match.
	 */
	private static final String PACKAGE = "com.mivorio.dev241078.app571636.";

	private static final String ACTION_PREFIX = PACKAGE + "Radio163966.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_NAME = PACKAGE + "Radio163966.PlaylistManager";

	/**
	 * Extra keys use a different prefix from the actions (no "Radio163966." segment), so receivers
	 * must read them with these exact constants.
	 */
	private static final String EXTRA_PREFIX = PACKAGE + "PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A value of 0 or less turns the age check off (see maxAge > 0L in loadPlaylist). When this
	 * extra is absent, onHandleIntent uses one day instead.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives a single service instance for as long as the process lives. Load,
	 * expand and setLastPlaylist write it; expand and save read it.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 * setStatus also persists each value for readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand. Once set, it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on the worker thread and cancelled from onStartCommand or onDestroy on the main
	 * thread. savePlaylist also stores its saver here.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;

	public Radio163966_PlaylistManager() {
		super("Radio163966_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which skips the staleness check. The one-day default applies only to
	 * intents built without this extra.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio163966_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load finished, was not cancelled, did not fail and passed
	 * the age check. Otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND. A
	 * cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time load takes is not added to the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Verify the age.
					long age = (now - playlistLoader.lastModified);
					// Example: maxAge 86,400,000 and a file modified 25 hours before now gives age
					// 90,000,000, which is STALE. A negative age, meaning a modification time
					// after now, is also STALE.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Status becomes FRESH only after the playlist object exists, and
						// AudioService receives it only after that.
						result = playlistLoader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Keep the Playlist object in the AudioService.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that is no longer a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				final String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	/**
	 * Lets other code supply the playlist that a later expand or save will use, without a load.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	//
	// General methods to be called by this class.
	//

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING before any
		// loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING must be set before the write starts, because onDestroy skips cancelling the
		// loader while this status holds.
		setStatus(PlaylistStatus.SAVING);

		// Replaces any earlier loader in the field, so a cancel that arrives during the save
		// targets this saver.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when save throws IOException; the success path returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//
	// Status helper methods.
	//

	private void setStatus(PlaylistStatus status) {
		// Updates the in-memory field as well as the stored value. Because the value is saved with
		// commit(), it has been written by the time this returns, so readStatus in another
		// component sees it straight away.
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	/**
	 * These static checks read the persisted status, not the instance field, so any component
	 * holding a Context can call them without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//
	// Broadcast methods.
	//

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The EXTRA_STATUS value comes from the current status field, so every caller sets the failure
	 * status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	//
	// Shared Preferences methods.
	//

	private void putStatus(final String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	//
	// Static accessor methods.
	//

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	//
	// Lifecycle methods.
	//

	@Override
	public void onCreate() {
		super.onCreate();
		// We'll just use local broadcasts since they're within this app.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any active load, unless the playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by setting its state directly. Expansion is cancelled
			// whatever the status.
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel playlist expansion.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), computed in int and within range
				// before widening to long.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, so a cancelled load is
					// reported as CANCELLED_LOADING even though the playlist is null. The expander
					// is checked too, because the field may still hold one from an earlier expand
					// in this instance.
					if (cancelled 
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is assigned before the broadcast, so a receiver
								// that calls getLastPlaylist gets this playlist.
								lastPlaylist = p;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, p.id);
								localBroadcastManager.sendBroadcast(i);
							}
						} else {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells receivers why loading failed, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taken as a local snapshot, so the rest of the expansion uses one playlist even
				// if the static field is reassigned.
				final Playlist original = lastPlaylist;

				if (original != null) {
					final String playlistId = original.id;

					// All four resource IDs must be supplied. Each defaults to 0, which is not a
					// valid resource ID for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, so with the
					// save flag set, savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist result = null;
					// When a cancel arrived before this intent ran, the method returns without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(original.id, original.folder);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy the description, image URL, author and link from the original playlist.
								playlistExpander.description = original.description;
								playlistExpander.imageUrl = original.imageUrl;
								playlistExpander.author = original.author;
								playlistExpander.link = original.link;
								result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist before lastPlaylist is
							// replaced and before the broadcast goes out.
							AudioService.onPlaylistExpanded(result);
							if (result != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = result;
								i.putExtra(EXTRA_PLAYLIST_ID, result.id);
								localBroadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								// Saving moves the status on from EXPANDED to SAVING and then to
								// SAVED or ERROR_SAVING, and sends its own broadcast.
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Without a loaded playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever lastPlaylist holds when this intent runs; a null value becomes
				// ERROR_SAVING.
				final Playlist playlist = lastPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can cancel work that is
		// running on the worker thread. The cancel intent is still passed to super and later
		// reaches the empty branch in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set a global flag so any loading or expanding doesn't get started.
			cancelled = true;

			// Cancel any active loading/expansions.
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stop this service.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
