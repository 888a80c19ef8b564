package com.mivorio.dev241078.app571636;

/**
 * One entry of the audio cache: the cached file's name in the cache folder, whether that file is
 * kept, the saved playback progress and the item's current state.
 */
public class CacheItem {
	/**
	 * Download and playback states of a cache item.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String fileName = "";
	public boolean cached;
	public int progress;
	public CacheState state = CacheState.NONE;

	static CacheItem empty() {
		return new CacheItem();
	}
}
