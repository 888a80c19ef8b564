package com.mivorio.dev241078.app571636;

/**
 * Told when a cache item's state changes.
 */
public interface CacheStateListener {
	void onStateChanged(String file, CacheItem.CacheState state);
}
