package com.mivorio.dev241078.app571636;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the current audio cache map, starts downloads, loads and saves, and reports
 * changes through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private CacheStateListener listener;
	/**
	 * An empty key means no cache has been selected yet.
	 */
	private String currentCacheKey = "";
	/**
	 * Name of a cache whose load waits for the current save to finish; empty when none waits.
	 */
	private String pendingCacheKey = "";
	/**
	 * Name of the cache file being saved, or empty when the saver is idle.
	 */
	private String saverFilename;
	/**
	 * Name of the cache file being loaded, or empty when the loader is idle.
	 */
	private String loaderFilename;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of foreground jobs started; foreground ends when it falls back to zero.
	 */
	private int activeJobs;
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Null whenever empty; each removal resets it to null after the last URI.
	 */
	private Set<String> pendingDownloads;
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String file, String path, boolean result) {
			if (result) {
				broadcastDeleted(file, path);
			} else {
				broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created when the service object is built, before onCreate; onCreate keeps it unless it is
	 * AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	static int getDefaultCacheSize() {
		return 1024;
	}

	// Cache state listener
	private CacheStateListener stateListener = new CacheStateListener() {
		@Override
		public void onStateChanged(String file, CacheItem.CacheState state) {
			// Recording the change time is what makes isModified report unsaved changes.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev241078.app571636.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev241078.app571636.extra.STATUS", state.name());
			intent.putExtra("com.mivorio.dev241078.app571636.extra.FILE", file);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStateChanged(file, state);
			}
		}
	};
	

	private void startForegroundNotification(Notification notification) {
		activeJobs++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Add audio cache to global Map
	public static void registerCache(String filename, AudioCacheMap cache) {
		// An empty name is ignored, and a null cache removes the entry.
		if (filename == null || filename.length() <= 0) {
			return;
		}
		// Created lazily; being static, it keeps cache maps across service instances within the
		// process.
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null) {
			if (cache != null) {
				cacheMaps.put(filename, cache);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	// Get audio cache from global Map
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cacheMap = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			cacheMap = cacheMaps.get(filename);
		}
		return cacheMap;
	}

	// Mark the cache as "not found"
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences sp;
		SharedPreferences.Editor edit;
		sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sp != null) {
			edit = sp.edit();
			if (edit != null) {
				// Read back by mergeAndDelete under the same "notfound_" prefix.
				edit.putBoolean("notfound_" + filename, true);
				edit.apply();
			}
		}
	}

	// Save audio cache to a file
	private void saveCacheFile(String filename, AudioCacheMap cache) {
		// Save audio cache to file unless this file is already being saved
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(saverFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// Registered before the saver starts, so the saver can find this map by file name through
		// getCache.
		registerCache(filename, cache);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.FILENAME", filename);
		// Set before the saver starts so its SAVED, CANCELLED or ERROR broadcast can be matched to
		// this request.
		saverFilename = filename;
		// Started as a foreground service, so on Android 8.0 and later the saver has to call
		// startForeground soon after it starts.
		ContextCompat.startForegroundService(this, intent);
	}

	// Switch to a new audio cache
	private void switchToCache(String filename, boolean merge) {
		// Switch to the cache with the given filename, or create and load it if it is not in memory
		AudioCacheMap backup = getCache(filename);
		// When the map is not in memory, an empty map is registered now and filled from the file
		// asynchronously; the LOADED broadcast calls this again with merge set.
		if (backup == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.stateListener = stateListener;
			registerCache(filename, cache);
			loadCache(filename);
		} else {
			backup.deleteListener = deleteListener;
			backup.stateListener = stateListener;
			// When merge is set, items already in the current map are copied into the target map;
			// merging a map into itself is skipped.
			if (merge) {
				if (cache != null && backup != cache) {
					backup.merge(cache);
				}
			}
			cache = backup;
		}
		currentCacheKey = filename;
	}

	// Save audio cache to a file only if it has changed since its last save
	private void saveIfChanged() {
		// Save current cache to a file only if it is different than the last time it was saved
		if (isModified()) {
			saveCacheFile(currentCacheKey, cache);
		}
	}

	// Broadcast that the file is already in the audio cache
	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intent;

		// Broadcast that the file is already in the audio cache
		intent = new Intent();
		intent.setAction("com.mivorio.dev241078.app571636.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Returns true if the audio cache has not been saved since it was last changed
	private boolean isModified() {
		// Strictly greater, so a save in the same millisecond as the last change counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	// Returns the notification builder
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused; later setContentText and setProgress calls change this shared
		// builder.
		if (notificationBuilder == null) {
			// The channel id must match the one created in onCreate, or the notification cannot be
			// shown on Android 8.0 and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Save the current audio cache
	private void saveCache(String filename) {
		saveCacheFile(filename, cache);
	}

	// Adds a URI to the pending downloads set
	private void addPendingDownload(String uri) {
		// Add uri to pending downloads
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	// Load the audio cache from a file
	final void loadCache(String filename) {
		// Load audio cache from file unless this file is already being loaded
		if (filename == null || filename.length() <= 0 || filename.equals(loaderFilename)) {
			return;
		}
		Intent intent;
		intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.FILENAME", filename);
		loaderFilename = filename;
		startService(intent);
		// The queued load for this file is now running, so it is taken out of pendingCacheKey.
		if (filename.equals(pendingCacheKey)) {
			pendingCacheKey = "";
		}
	}

	// Set item progress
	public final void setItemProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	// Set item progress and state
	public final void setItemProgressState(String uri, int progress, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setProgressAndState(uri, progress, state);
		}
	}

	// Set item state
	public final void setItemState(String uri, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(uri, state);
		}
	}

	// Broadcast that a file has successfully been downloaded
	final void broadcastDownloaded(String uri, String path) {
		Intent intent;

		// Broadcast that the file was downloaded
		intent = new Intent();
		intent.setAction("com.mivorio.dev241078.app571636.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Sets an item's flag
	public final void setItemFlag(String uri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(uri, downloaded);
		}
	}

	// Download a file if necessary, and add it to the audio cache
	public final boolean downloadWithOptions(String uri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
		// If the file is already being downloaded, return immediately
		if (isPending(uri)) {
			return true;
		}

		// Nothing to do without a cache or a URI
		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}

		// If the file already exists, return
		if (!overwrite && cache.isCached(uri)) {
			String path = cache.getFilePath(uri);
			// Don't just check the cache, check that the file actually exists
			if ((new File(path)).exists()) {
				cache.setState(uri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(uri, path);
				return true;
			}
		}

		if (CachePolicy.isStorageWritable()) {
			// Add the file to the queue
			cache.setState(uri, CacheItem.CacheState.QUEUED);

			// Create the audio cache directory
			File dir = new File(cache.getDirectory());
			dir.mkdirs();

			// Generate a cache filename
			String path = cache.generateFileName(uri);
			cache.setFileName(uri, path);

			// Download the file
			Intent intent;
			intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", uri);
			intent.putExtra("com.mivorio.dev241078.app571636.extra.TO_PATH", cache.getFilePath(uri));
			intent.putExtra("com.mivorio.dev241078.app571636.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", autoPlay);
			// The receiver compares this key with currentCacheKey to decide whether the result
			// goes to memory or to AudioCacheUpdater.
			intent.putExtra("com.mivorio.dev241078.app571636.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
			intent.putExtra("com.mivorio.dev241078.app571636.extra.TIMESTAMP", System.currentTimeMillis());
			if (playIntent != null) {
				intent.putExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT", playIntent);
			}
			intent.putExtra("com.mivorio.dev241078.app571636.extra.OVERWRITE", false);
			ArrayList<String> types = new ArrayList<String>();
			types.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev241078.app571636.extra.UNACCEPTABLE_MIME_TYPES", types);
			// Start building the download notification; a job that starts no download counts none.
			startForegroundNotification(getNotificationBuilder()
					.setContentText("")
					.build());
			startService(intent);

			// Add uri to pending downloads
			addPendingDownload(uri);
		} else {
			return false;
		}
		return true;
	}

	// Directory of the current audio cache
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	// Broadcast that a file has been deleted
	final void broadcastDeleted(String uri, String path) {
		Intent intent;

		// Broadcast that the file has been deleted
		intent = new Intent();
		intent.setAction("com.mivorio.dev241078.app571636.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Broadcast that an error has occurred
	final void broadcastError() {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.mivorio.dev241078.app571636.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	// Merge the given cache and delete it
	public final void mergeAndDelete(String filename) {
		if (filename.length() <= 0) {
			return;
		}

		// Skip cache files that were already found missing
		boolean notFound = false;
		SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sp != null) {
			notFound = sp.getBoolean("notfound_" + filename, false);
		}

		// If the cache is already loaded, it cannot be imported
		if (notFound || filename.equals(currentCacheKey)) {
			return;
		}

		Intent intent;
		intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.FILENAME", filename);
		// The loader's broadcasts carry this flag, and AudioCacheLoaderReceiver branches on it.
		intent.putExtra("com.mivorio.dev241078.app571636.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	// Broadcast that an error has occurred and pass an error message
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.mivorio.dev241078.app571636.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Switch caches and load the given cache
	public final void selectCache(String filename) {
		if (filename.length() <= 0) {
			return;
		}

		// Save the current cache before switching
		if (cache != null) {
			if (filename.equals(currentCacheKey)) {
				return;
			}
			// On the first selection, items gathered before any cache was named are kept by
			// merging them into the selected cache.
			if (currentCacheKey == null || currentCacheKey.length() <= 0) {
				// No cache selected yet, keep the current items in the new cache
				switchToCache(filename, true);
				return;
			}
			// The outgoing cache is registered and saved under its own key, so a later switch back
			// finds it through getCache.
			registerCache(currentCacheKey, cache);
			saveCache(currentCacheKey);
		}
		switchToCache(filename, false);
	}

	// Returns true if the given file is being downloaded
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	// EXTERNAL API
	// Download a file only if necessary, and add it to the audio cache
	public final boolean downloadFile(String uri) {
		return downloadWithOptions(uri, false, false, null);
	}

	// Cancel a file download
	public final void cancelDownload(String uri) {
		// If there is no cache or no URI, return immediately
		if (cache == null || uri == null || uri.length() <= 0) {
			return;
		}

		// If the file can be canceled, then cancel it
		CacheItem.CacheState status = cache.getState(uri);
		// Only queued or downloading items can be cancelled; the state changes when the
		// downloader's CANCELLED broadcast arrives.
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.mivorio.dev241078.app571636.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", uri);
			intent.putExtra("com.mivorio.dev241078.app571636.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.mivorio.dev241078.app571636.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
			startService(intent);
		}
	}

	// Delete a file
	public final boolean deleteCachedFile(final String uri) {
		// If there is no cache or no URI, return immediately
		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}

		if (!CachePolicy.isStorageWritable() || !cache.isCached(uri)) {
			return false;
		}

		// Queue an asynchronous task to delete the file
		final String path = cache.getFilePath(uri);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// Deletion runs asynchronously; the map is updated and DELETED broadcast only once
				// it succeeds.
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onComplete(boolean result) {
						if (result) {
							cache.setDownloaded(uri, false);
							cache.setState(uri, CacheItem.CacheState.READY);
							broadcastDeleted(uri, path);
						} else {
							broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				// The file is already gone, so only the map is reset, without a broadcast.
				cache.setDownloaded(uri, false);
				cache.setState(uri, CacheItem.CacheState.READY);
			}
		}
		// Returns true once the item is cached and storage writable, even when no file path is
		// recorded.
		return true;
	}

	// EXTERNAL API
	// Get a cache item from the audio cache
	public final CacheItem getCacheItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}


	public final boolean hasItem(String key) {
		if (cache != null) {
			return cache.hasItem(key);
		}
		return false;
	}


	public final boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}


	public final String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}


	public final String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	// Broadcast that a cache has been loaded
	final void broadcastLoaded(String filename) {
		Intent intent;

		// Broadcast that the cache finished loading
		intent = new Intent();
		intent.setAction("com.mivorio.dev241078.app571636.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Broadcast that a cache load or save was canceled
	final void broadcastCancelled(String filename) {
		Intent intent;

		// Broadcast that the cache operation was cancelled
		intent = new Intent();
		intent.setAction("com.mivorio.dev241078.app571636.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app571636.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}


	// Lifecycle management
	@Override
	public IBinder onBind(Intent intent) {
		// Clients receive a binder that exposes this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Get a notification manager object
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Create the foreground notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_LOW and the settings below keep the download notification silent and off
			// the lock screen.
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Allocate a Url cache (or use a previous one)
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cache.stateListener = stateListener;

		// Register a downloaded receiver with the local broadcast manager
		IntentFilter intentFilter;
		// Guards against registering a receiver twice.
		if (downloaderReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev241078.app571636.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev241078.app571636.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev241078.app571636.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev241078.app571636.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev241078.app571636.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		// Register a saved receiver with the local broadcast manager
		if (saverReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev241078.app571636.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev241078.app571636.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev241078.app571636.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// The saver starts idle once its receiver exists.
				saverFilename = "";
			}
		}

		// Register a loaded receiver with the local broadcast manager
		if (loaderReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev241078.app571636.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app571636.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev241078.app571636.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev241078.app571636.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// The loader starts idle once its receiver exists.
				loaderFilename = "";
			}
		}

		// Register a audio cache updater receiver with the local broadcast manager
		if (updaterReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev241078.app571636.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev241078.app571636.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev241078.app571636.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}


	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no broadcast reaches the service while it is torn
		// down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the audio cache file if it has changed
		saveIfChanged();

		// The map can live on in the static cacheMaps, so its listeners are detached to drop
		// references to this service.
		if (cache != null) {
			cache.stateListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev241078.app571636.AudioCache.action.START")) {
			// This variation of intent is only to start the service
		} else if (action.equals("com.mivorio.dev241078.app571636.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache.
			if (filename == null || filename.length() == 0) {
				filename = currentCacheKey;
			}
			if (filename != null && filename.length() > 0) {
				// With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
				// save.
				boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev241078.app571636.extra.ONLY_IF_CHANGED", false);
				if (!onlyIfChanged || isModified()) {
					saveCache(filename);
				}
			}
		} else if (action.equals("com.mivorio.dev241078.app571636.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = currentCacheKey;
			}
			if (filename != null && filename.length() > 0) {
				loadCache(filename);
			}
		} else if (action.equals("com.mivorio.dev241078.app571636.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action
		} else if (action.equals("com.mivorio.dev241078.app571636.AudioCache.action.DOWNLOAD")) {
			// EXTERNAL API
			// Download a file and add it to the cache
			String uri = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev241078.app571636.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT");
			downloadWithOptions(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev241078.app571636.AudioCache.action.DELETE")) {
			// EXTERNAL API
			// Delete a file from the cache
			String uri = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// After being killed, the service is not recreated until another intent starts it.
		return START_NOT_STICKY;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}


	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	// Nested class to process downloaded broadcast messages from the file downloader
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.AUDIO_CACHE_FILENAME");
			// A download carries the cache key that was current when it started; after a cache
			// switch its results arrive with a different key.
			boolean currentFile = filename != null && filename.equals(currentCacheKey);

			if ("com.mivorio.dev241078.app571636.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Broadcasted when the file download has started
				String uri = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FROM_URI");
				// Results are applied in memory if they belong to the current cache, or if the
				// current map still holds the URI.
				if (uri != null && uri.length() > 0 && (currentFile || cache.hasItem(uri))) {
					String path = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.TO_PATH");

					// Audio cache item has started downloading
					cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(uri);

					// Broadcast the downloading message
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev241078.app571636.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev241078.app571636.extra.FROM_URI", uri);
					broadcastIntent.putExtra("com.mivorio.dev241078.app571636.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			if ("com.mivorio.dev241078.app571636.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Broadcasted when the file download finishes
				String uri = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentFile || cache.hasItem(uri))) {
					String path = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.TO_PATH");

					// Mark the item as downloaded
					cache.setDownloaded(uri, true);

					// Audio cache item has finished downloading
					cache.setState(uri, CacheItem.CacheState.DOWNLOADED);

					// Autoplay the downloaded file if requested
					if (intent.getBooleanExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", false)) {
						PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// A CanceledException occurs if the PendingIntent is finished
							}
						}
					}

					// Read before the URI is removed from pendingDownloads, because the removal
					// would make isPending false and the job would never be counted down.
					boolean active = currentFile || isPending(uri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(uri, path);

					// Only downloads this service counted with startForegroundNotification are
					// subtracted here, so activeJobs stays in step with the foreground starts.
					if (active) {
						activeJobs--;
						// Clamped at zero so extra finish broadcasts cannot push the count
						// negative; the last job saves a changed cache and leaves the foreground.
						if (activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// For a download started under another cache, AudioCacheUpdater writes the
				// downloaded state into that cache's file instead of memory.
				if (!currentFile) {
					// Callback to update the cache
					String path = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.TO_PATH");
					if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
						// Save downloaded file to its audio cache file
						Intent updaterIntent;
						updaterIntent = new Intent("com.mivorio.dev241078.app571636.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							// Copies every downloader extra, including AUTOPLAY and
							// AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads from the
							// SAVED broadcast.
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.mivorio.dev241078.app571636.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.mivorio.dev241078.app571636.extra.KEY", uri);
						updaterIntent.putExtra("com.mivorio.dev241078.app571636.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}

			if ("com.mivorio.dev241078.app571636.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Broadcasted periodically during a file download
				String uri = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentFile || cache.hasItem(uri))) {
					long size = intent.getLongExtra("com.mivorio.dev241078.app571636.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev241078.app571636.extra.TOTAL_BYTES", 0);
					String file = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.TO_PATH");
					if (file == null) {
						file = "";
					} else {
						// Keeps only the last path segment for the notification text, e.g.
						// "/data/x/song.mp3" becomes "song.mp3"; a backslash is tried if no slash
						// is found.
						int sep = file.lastIndexOf('/');
						if (sep < 0) {
							sep = file.lastIndexOf('\\');
						}
						if (sep >= 0) {
							file = file.substring(sep + 1);
						}
					}

					// Update notification
					Notification notification = getNotificationBuilder()
							.setContentText(file)
							.setProgress((int) total, (int) size, false)
							.build();
					// Uses the same id as the foreground notification, so this updates it in place
					// rather than posting a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			else if ("com.mivorio.dev241078.app571636.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Broadcasted when the file download is cancelled
				String uri = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentFile || cache.hasItem(uri))) {
					// Audio cache item has been cancelled
					cache.setState(uri, CacheItem.CacheState.CANCELLED);

					boolean active = currentFile || isPending(uri);
					if (active) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeJobs--;
						if (activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			else if ("com.mivorio.dev241078.app571636.FileDownloader.broadcast.ERROR".equals(action)) {
				// Broadcasted when the file download has an error
				String uri = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentFile || cache.hasItem(uri))) {
					// Audio cache item has generated an error
					cache.setState(uri, CacheItem.CacheState.ERROR);

					// Get the error parameter and broadcast it if necessary
					String message = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						// Broadcast the error message
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev241078.app571636.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev241078.app571636.extra.ERROR_MESSAGE", message);
						broadcastIntent.putExtra("com.mivorio.dev241078.app571636.extra.FILE", uri);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						broadcastError();
					}

					boolean active = currentFile || isPending(uri);
					if (active) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeJobs--;
						if (activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Nested class to process saved broadcast messages from the file saver
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app571636.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Broadcasted when the audio cache has been saved to its file
				String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FILENAME");
				// Only the reply for the file currently being saved counts; replies for any other
				// file are ignored.
				if (filename != null && filename.equals(saverFilename)) {
					// Update the timestamp when the cache was saved
					lastSaveTime = System.currentTimeMillis();

					// Broadcast the audio cache save message
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev241078.app571636.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev241078.app571636.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);

					// Return the saver service to the available state
					saverFilename = "";

					// Check if a new cache file has been requested
					if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
						loadCache(pendingCacheKey);
						pendingCacheKey = "";
					}
				}
			} else if ("com.mivorio.dev241078.app571636.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Broadcasted when the audio cache save has been cancelled
				String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FILENAME");
				if (filename != null && filename.equals(saverFilename)) {
					// Return the saver service to the available state
					broadcastCancelled(filename);
					saverFilename = "";

					// Check if a new cache file has been requested
					if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
						loadCache(pendingCacheKey);
						pendingCacheKey = "";
					}
				}
			} else if ("com.mivorio.dev241078.app571636.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Broadcasted when the audio cache has not been saved because of an error
				String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FILENAME");
				if (filename != null && filename.equals(saverFilename)) {
					// Broadcast the error
					broadcastError();

					// Return the saver service to the available state
					saverFilename = "";

					// Check if a new cache file has been requested
					if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
						loadCache(pendingCacheKey);
						pendingCacheKey = "";
					}
				}
			}
		}
	}

	// Nested class to process saved broadcast messages from the file loader
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app571636.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Broadcasted when the audio cache has been loaded from its file
				String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev241078.app571636.extra.MERGE_AND_DELETE", false);
					// MERGE_AND_DELETE is set only by mergeAndDelete, so this branch imports
					// another cache file rather than loading the current one.
					if (mergeAndDelete) {
						// Merge the loaded cache into the current one
						boolean merged = false;
						if (!filename.equals(currentCacheKey)) {
							AudioCacheMap backup = getCache(filename);
							if (backup != null) {
								// Reassign the listeners to the new audio cache
								backup.deleteListener = deleteListener;
								backup.stateListener = stateListener;

								// Merge the caches if necessary
								if (backup != cache && cache != null) {
									backup.merge(cache);
								}

								// Replace the current cache with the new cache
								cache = backup;
								registerCache(currentCacheKey, cache);

								// Delete the audio cache file
								File file = getFileStreamPath(filename);
								String filepath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new ImportedFileDeleteCallback(AudioCacheService.this, filepath)).execute(filepath);
								}

								// Mark the loaded file as not found so it will not be loaded again
								markNotFound(AudioCacheService.this, filename);

								// Remove the loaded cache from memory
								if (cacheMaps != null) {
									// The imported map is now registered under currentCacheKey, so
									// its entry under the old file name is dropped.
									cacheMaps.remove(filename);
								}
								merged = true;
							}
						}

						if (merged) {
							// Mark the current cache as changed
							lastChangeTime = System.currentTimeMillis();

							// Broadcast the audio cache load message
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentCacheKey)) {
						switchToCache(filename, true);

						// Check if a new cache file has been requested
						if (filename.equals(pendingCacheKey)) {
							pendingCacheKey = "";
						}

						// Mark the current cache as changed
						lastChangeTime = System.currentTimeMillis();

						// Broadcast the audio cache load message
						broadcastLoaded(filename);

						// Return the loader service to the available state
						loaderFilename = "";
					}
				}
			} else if ("com.mivorio.dev241078.app571636.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Broadcasted when the audio cache load has been cancelled
				String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FILENAME");
				if (filename != null && filename.equals(loaderFilename)) {
					// Broadcast the audio cache load cancelled message
					broadcastCancelled(filename);

					// Return the loader service to the available state
					loaderFilename = "";
				}
			} else if ("com.mivorio.dev241078.app571636.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Broadcasted when the audio cache has not been loaded
				String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev241078.app571636.extra.MERGE_AND_DELETE", false);
				// A missing import file is remembered so later mergeAndDelete calls for it return
				// early.
				if (mergeAndDelete) {
					// Remember that this cache file is missing
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loaderFilename)) {
						// Broadcast the error
						broadcastError();

						// Return the loader service to the available state
						loaderFilename = "";
					}
				}
			} else if ("com.mivorio.dev241078.app571636.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Broadcasted when the audio cache has not been loaded because of an error
				String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev241078.app571636.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// Ignore silently
				} else {
					if (filename != null && filename.equals(loaderFilename)) {
						// Broadcast the error
						broadcastError();

						// Return the loader service to the available state
						loaderFilename = "";
					}
				}
			}
		}
	}

	// Nested class to process updated broadcast messages from the file audio cache updater
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app571636.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Broadcasted when the audio cache has been updated
				String key = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.PATH");

					// Start the auto play process
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev241078.app571636.extra.AUTOPLAY_INTENT");
						try {
							if (playIntent != null) {
								playIntent.send();
							}
						} catch (PendingIntent.CanceledException e) {
							// A CanceledException occurs if the PendingIntent is finished
						}
					}

					// Finish the pending download if there is one
					boolean active = isPending(key);
					if (active) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast that the file was downloaded
						broadcastDownloaded(key, path);

						activeJobs--;
						if (activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Broadcast that the file was downloaded
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev241078.app571636.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Broadcasted when the audio cache update has been cancelled
				String key = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean active = isPending(key);
					if (active) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeJobs--;
						if (activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev241078.app571636.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Broadcasted when the audio cache update has failed
				String key = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean active = isPending(key);
					if (active) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeJobs--;
						if (activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// CACHE MAP HANDLER
	private static Map<String, AudioCacheMap> cacheMaps;
}
