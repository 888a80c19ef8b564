package com.mivorio.dev241078.app571636;

/**
 * Receives a file's tags from AssetInfoTask or HtmlInfoTask, on the main thread; null when the
 * file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
