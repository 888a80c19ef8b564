/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, each started by
 * an intent whose action shares one prefix. Every job records its progress as a PlaylistStatus, in
 * a field and in private SharedPreferences, so other components can poll it through readStatus and
 * its helpers. Each outcome goes out as a local broadcast carrying the filename, the playlist id
 * or the status name. A loaded or expanded playlist becomes the static current playlist, which
 * later expand and save jobs start from. A cancel intent is caught in onStartCommand, before it is
 * queued.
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

public class Radio163936_PlaylistManager extends IntentService {	
	
	/**
	 * Holds the loader and expander of the job in progress; volatile because the main thread reads
	 * and cancels them in onStartCommand and onDestroy while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name,
	 * so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; the load branch checks it after loading and the expand branch
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by all instances and by callers of the static accessors; replaced after each
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * getActionPrefix is a static method returning a literal, so these strings are already built
	 * during static initialization.
	 */
	private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
	private static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";
	private static final String FILENAME_EXTRA = "com.mivorio.dev241078.app571636.PlaylistManager.extra.FILENAME";
	private static final String STATUS_EXTRA = "com.mivorio.dev241078.app571636.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev241078.app571636.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev241078.app571636.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev241078.app571636.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev241078.app571636.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev241078.app571636.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev241078.app571636.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev241078.app571636.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Strips the prefix's trailing dot, so the preferences file is named by the prefix without its
	 * final '.'.
	 */
	private static final String PREFERENCES_FILE_KEY = getActionPrefix().replaceAll("\\.$", "");
	private static final String STATUS_KEY = "STATUS";
	
	public Radio163936_PlaylistManager() {
		super("Radio163936_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app571636.Radio163936.PlaylistManager.";
	}

	/**
	 * Sets max age 0, which turns off the staleness check in loadPlaylist; an intent without that
	 * extra defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio163936_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, playlistFilename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't interrupt playlist saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is asked to cancel whatever the status is, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; the other paths return
	 * null and set a status that tells why (ERROR_LOADING, STALE, NOT_FOUND), or set none when the
	 * loader was cancelled.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// Time is taken before loading, so the age is measured from the request and not from
			// when reading ends.
			long now = System.currentTimeMillis();
			loader.load(this, playlistFilename);
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// Example: with maxAgeMillis 86,400,000 (one day) and a file modified two days
			// earlier, the age is 172,800,000, so the status becomes STALE and null is returned; a
			// lastModified later than now gives a negative age, which is also stale.
			long playlistAge = now - loader.lastModified;
			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}				
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file gets NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;		
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise it wraps the playlist in a loader to write it, then reports SAVED or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		// SAVING is set before writing, so onDestroy leaves the loader alone while the file is
		// written.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, playlistFilename);
		broadcastManager.sendBroadcast(intent);		
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_FILE_KEY, MODE_PRIVATE);
		if (sharedPrefs == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so a readStatus call made right after setStatus already
		// sees the new value.
		editor.commit();
	}

	/**
	 * Updates the field and the stored copy together, so readStatus in other components follows
	 * this service's progress.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, this.status);		
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; putStatus stores enum names, which valueOf
	 * maps back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_FILE_KEY, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);		
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Each identifier is added only when it is non-null, while the status extra always carries the
	 * current status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, so load, expand and save jobs
	 * of this service do not overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			// LOADING is stored first, so pollers see that the job started even before the
			// filename is checked.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// An intent without a max-age extra uses one day, while createLoadIntent passes 0 to
			// accept a file of any age.
			long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation takes precedence over the load result: even a loaded playlist is
			// dropped and CANCELLED_LOADING is broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(FILENAME_EXTRA, filename);
					broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// The not-loaded broadcast carries the status loadPlaylist left, such as NOT_FOUND
				// or STALE, so receivers can tell why.
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(STATUS_EXTRA, status.name());
				broadcast.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the current playlist; without one it fails at once with
			// ERROR_EXPANDING.
			Playlist basicPlaylist = currentPlaylist;
			String basicPlaylistId = null;
			if (basicPlaylist != null) {
				basicPlaylistId = basicPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Four string-array resource ids from the intent; a missing extra gives 0.
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			String savedFilename = intent.getStringExtra(FILENAME_EXTRA);
			boolean saveAfterExpantion = false;
			// Saving after expansion is honoured only when the filename extra is not the empty
			// string.
			if (!"".equals(savedFilename)) {
				saveAfterExpantion = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
			}
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basicPlaylist.id);
				return;
			} else if (basicPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander gets the basic playlist's id and folder, then its description,
					// link, author and image URL, so the expanded playlist keeps that metadata.
					expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.folder);
					if (expander != null) {
						// The four arrays are passed in the same order to expand.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = basicPlaylist.description;
						expander.link = basicPlaylist.link;
						expander.author = basicPlaylist.author;
						expander.imageUrl = basicPlaylist.imageUrl;
		
						playlist = expander.expand(
								files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// Checked after expand returns, so a cancel that arrives mid-expansion discards the
			// result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basicPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast and before any save.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs inside this same job after the expanded broadcast, and moves the
				// status on to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpantion) {
					savePlaylist(playlist, savedFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basicPlaylistId);
			}
		} else if (SAVE_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; savePlaylist reports an error when there is
			// none.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(playlist, filename);
		} else if (CANCEL_ACTION.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job already
		// running on the worker instead of waiting behind it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
