package com.mivorio.dev241078.app571636;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the app's files, registers the map with AudioCacheService under the
 * file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and the request's
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev241078.app571636.extra.FILENAME");
		String result = "LOADED";
		try {
			InputStream in = openFileInput(filename);
			try {
				AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev241078.app571636.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev241078.app571636.extra.FILENAME", filename);
		broadcast.putExtra("com.mivorio.dev241078.app571636.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev241078.app571636.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
