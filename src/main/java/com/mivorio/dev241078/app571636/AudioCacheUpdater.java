package com.mivorio.dev241078.app571636;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map file AUDIO_CACHE_FILENAME (the
 * map in memory if AudioCacheService holds it, else the file's), writes that file and broadcasts
 * SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.PATH");
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					InputStream in = openFileInput(filename);
					try {
						cache = AudioCacheMap.read(in);
					} finally {
						in.close();
					}
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			cache.setFileName(key, new File(path).getName());
			cache.setDownloaded(key, true);
			cache.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.writeCache(this, filename, cache);
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev241078.app571636.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
