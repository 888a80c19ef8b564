package com.mivorio.dev241078.app571636;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of track URI to its cache item, least recently used first. When it grows past its size the
 * oldest item is dropped and its file deleted, which the delete listener hears about. State
 * changes go to the state listener. Saved to and read from the app's cache map files.
 */
public class AudioCacheMap {
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteListener deleteListener;
	CacheStateListener stateListener;
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= maxSize) {
				return false;
			}
			final String uri = eldest.getKey();
			final String path = new File(getDirectory(), eldest.getValue().fileName).getAbsolutePath();
			if (eldest.getValue().fileName.length() > 0 && new File(path).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onComplete(boolean result) {
						if (deleteListener != null) {
							deleteListener.onDeleted(uri, path, result);
						}
					}
				}).execute(path);
			}
			return true;
		}
	};

	/**
	 * Told when the map has deleted the file of an item it dropped.
	 */
	public interface DeleteListener {
		void onDeleted(String file, String path, boolean result);
	}

	public AudioCacheMap(int size, DeleteListener listener) {
		maxSize = size;
		deleteListener = listener;
	}

	// Folder of the cached files, in the app's own part of external storage
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
	}

	// Cache file name for a URI: a hash of the URI and the name the URL suggests
	String generateFileName(String uri) {
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	// Returns the item, creating it if the map has none for the URI
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	synchronized CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	synchronized String getFileName(String uri) {
		return getItem(uri).fileName;
	}

	// Full path of the URI's cached file; a key that is no URI of the map is taken as a file name
	synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		if (name == null || name.length() <= 0) {
			return "";
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	synchronized void setFileName(String uri, String fileName) {
		obtain(uri).fileName = fileName;
	}

	synchronized void setDownloaded(String uri, boolean downloaded) {
		obtain(uri).cached = downloaded;
	}

	synchronized void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
		setProgress(uri, progress);
		setState(uri, state);
	}

	void setState(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = obtain(uri);
			if (item.state == state) {
				return;
			}
			item.state = state;
		}
		if (stateListener != null) {
			stateListener.onStateChanged(uri, state);
		}
	}

	// Copies the other map's items into this one, replacing items of the same URI
	synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeBoolean(item.cached);
			out.writeInt(item.progress);
			out.writeUTF(item.state.name());
		}
		out.flush();
	}

	static AudioCacheMap read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = map.obtain(in.readUTF());
			item.fileName = in.readUTF();
			item.cached = in.readBoolean();
			item.progress = in.readInt();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
		}
		return map;
	}
}
