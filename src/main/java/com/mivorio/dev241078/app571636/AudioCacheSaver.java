package com.mivorio.dev241078.app571636;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file of the app's
 * files and broadcasts SAVED, CANCELLED (no such map) or ERROR with the FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Foreground notification of the services that write cache map files
	static Notification savingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
	}

	// Writes the map to the named file of the app's files
	static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException {
		OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
		try {
			cache.write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, savingNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "CANCELLED";
		if (cache != null) {
			try {
				writeCache(this, filename, cache);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev241078.app571636.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev241078.app571636.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
