/*
 * Reads a remote audio file's tags with MediaMetadataRetriever in doInBackground, then hands the
 * resulting TrackInfo, or null when reading failed, to the listener in onPostExecute.
 */
package com.mivorio.dev241078.app571636;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read; the empty header map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
