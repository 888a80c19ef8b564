/*
 * An IntentService that loads, expands and saves a Playlist one intent at a time on its worker
 * thread, and reports each outcome as a local broadcast. Every status change is written to both a
 * volatile field and a private SharedPreferences entry "STATUS", so the static helpers can report
 * progress to other components without a service instance. The result of a load or expand is kept
 * in a static field, and expand and save both work on that field, so a load or setCurrentPlaylist
 * must come first. A cancel intent is acted on in onStartCommand, on the main thread, so it can
 * stop a loader or expander that is already running.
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

public class Radio163949_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app571636.Radio163949.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app571636.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev241078.app571636.Radio163949.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
	+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Static so the playlist outlives each service instance, which the system may destroy between
	 * intents; expand and save read it back from here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent; the load and expand branches check it after their
	 * work.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	public Radio163949_PlaylistManager() {
		super("Radio163949_PlaylistManager");
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand may be followed by a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, 
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio163949_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so it works from any
	 * ContextWrapper; gives UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()))
										;
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so destroying the service does not cancel a save
		// that is under way.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set before any work, so getStatus already reports LOADING while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sends 0.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This check comes after the load returns, so a cancel replaces whatever status
				// loadPlaylist set with CANCELLED_LOADING, even if a playlist was built.
				if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} 
				if (playlist != null) {
					if (playlist != null) {
						// Send a broadcast message to tell users of this
						// component to refresh their UI based on this
						// new playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}	
				} else {
					// The status extra carries the reason set in loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpanded = getCurrentPlaylist();
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String unexpandedId = unexpanded.id;
				Playlist expanded = null;
				// A missing extra gives id 0, and getStringArray rejects it with
				// Resources.NotFoundException, which is not caught here.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename gets past the empty-string test. savePlaylist then rejects it
				// and reports ERROR_SAVING after the EXPANDED broadcast.
				boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, 
								false);

				// Expand the playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
					return;
				} else if (unexpanded != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel the
						// expander while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.folder);
						if (playlistExpander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							// Copies the unexpanded playlist's metadata so the expanded playlist
							// keeps it.
							expander.description = unexpanded.description;
							expander.imageUrl = unexpanded.imageUrl;
							expander.author = unexpanded.author;
							expander.link = unexpanded.link;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						}
				} 
				// Cancellation is tested before success, so a cancelled expand is never published,
				// even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
					return;
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before the current
					// playlist is replaced.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						// Send a broadcast message to tell users of this
						// component to refresh their UI based on this
						// item
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(expanded);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save happens after the EXPANDED broadcast, so receivers see SAVING and
					// then SAVED or ERROR_SAVING afterwards.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Currently do nothing
			} 
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives. The intent is still passed to
			// super, so onHandleIntent later receives it and does nothing.
			if (ACTION_CANCEL.equals(action)) {				
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the service
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so a cancel or onDestroy can mark it CANCELLED during load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The age is measured from the time just before the load, against the file's
				// lastModified.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTimeMillis
								- playlistLoader.lastModified;
					// With maxAgeMillis 86,400,000 and a file written 90,000,000 ms earlier, age
					// exceeds the limit and the result is STALE with a null playlist. A negative
					// age, from a lastModified in the future, is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Load the playlist
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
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

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the playlistLoader field, which onDestroy spares while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A null playlist, a null or empty filename, or an IOException all end here as
		// ERROR_SAVING with an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			}
		}
	
	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		// Commit changes to preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) { 
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);			
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra is whatever the caller just set, so callers set the error status before
	 * they call this.
	 */
	private void broadcastError(String filename, String playlistId) {
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction(BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, 
					status.name());
			if (filename != null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(broadcastIntent);
	}
}
