package com.mivorio.dev241078.app571636;

/**
 * Listener bound to one AudioItem. It forwards audio info to the activity and keeps the response
 * text for two error codes.
 */
final class Radio163957AudioListener implements TrackInfoTask.Listener {
    final Radio163957 outer;
    final AudioItem item;

    Radio163957AudioListener(Radio163957 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onAudioInfo(final AudioInfo audioInfo) {
        // The item is passed along so the info is matched to the request that produced it.
        outer.onTrackInfoLoaded(item, audioInfo);
    }

    @Override
    public final void onError(final String html, int errorCode) {
        // Keep the response text for these two error codes
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
