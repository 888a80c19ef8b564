/*
 * Groups download control, per-item progress, state and downloaded flags, and the choice of cache
 * map; items are addressed by URI or key strings.
 */
package com.mivorio.dev241078.app571636;

import android.app.PendingIntent;

/**
 * What the radio screens call on the bound audio cache service.
 */
public interface AudioCacheApi {
	boolean downloadFile(String uri);

	boolean downloadWithOptions(String uri, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

	void cancelDownload(String uri);

	boolean deleteCachedFile(String uri);

	CacheItem getCacheItem(String key);

	boolean hasItem(String key);

	String getFilePath(String key);

	void setItemProgress(String uri, int progress);

	void setItemState(String uri, CacheItem.CacheState state);

	void setItemFlag(String uri, boolean downloaded);

	/**
	 * These two take a file name rather than a URI, unlike the item methods above.
	 */
	void selectCache(String filename);

	void mergeAndDelete(String filename);
}
