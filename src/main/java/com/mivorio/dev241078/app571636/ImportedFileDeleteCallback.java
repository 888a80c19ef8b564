/*
 * Delete callback for a cache file merged into the current cache; it stores the service and path
 * and does nothing on completion.
 */
package com.mivorio.dev241078.app571636;

final class ImportedFileDeleteCallback implements FileDeleteTask.DeleteCallback {
final AudioCacheService service;
final String path;

ImportedFileDeleteCallback(AudioCacheService service, String path) {
	this.service = service;
	this.path = path;
}

@Override
public void onComplete(boolean result) {
}
}
