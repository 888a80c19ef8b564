package com.mivorio.dev241078.app571636;

/**
 * Receives a file's tags from AssetInfoTask or FileInfoTask, on the main thread; null when the
 * file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
