package com.mivorio.dev241078.app571636;

/**
 * Callback for deleting an imported cache file; holds the service and the file path.
 */
final class AudioCacheService$2 implements FileDeleteTask.DeleteCallback {
final AudioCacheService service;
final String path;

AudioCacheService$2(AudioCacheService service, String path) {
	this.service = service;
	this.path = path;
}

@Override
public void onComplete(boolean result) {
}
}
