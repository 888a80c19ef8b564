package com.mivorio.dev241078.app571636;

import android.os.Environment;

/**
 * The app's fixed caching rules: downloaded tracks are kept, queued tracks are downloaded when the
 * playlist is refreshed, and files are written only while external storage is mounted.
 */
public final class CachePolicy {
	private CachePolicy() {
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return true;
	}

	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
