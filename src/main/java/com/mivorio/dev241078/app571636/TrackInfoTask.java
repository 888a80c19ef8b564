package com.mivorio.dev241078.app571636;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups (LiveInfoTask, AssetInfoTask, FileInfoTask), so a screen can
 * keep and cancel whichever one runs.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a live stream's status from LiveInfoTask, on the main thread.
     */
    interface Listener {
        void onAudioInfo(AudioInfo info);

        /**
         * Comes before onAudioInfo(AudioInfo.empty()). For codes -1 (the page is not a status
         * line) and -3 (the server answered with an error code) url is the stream address whose
         * status page could not be read; for -2 (the server could not be reached) it is null.
         */
        void onError(String url, int code);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
