package com.mivorio.dev241078.app571636;

/**
 * Listener bound to one AudioItem. It forwards audio info to the activity and keeps the stream
 * address for two error codes.
 */
final class Radio163957AudioListener implements TrackInfoTask.Listener {
    final Radio163957 owner;
    final AudioItem item;

    Radio163957AudioListener(Radio163957 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onAudioInfo(final AudioInfo audioInfo) {
        // The item is passed along so the info is matched to the request that produced it.
        owner.onTrackInfoLoaded(item, audioInfo);
    }

    @Override
    public final void onError(final String url, int code) {
        // Keep the stream address for these two error codes
        if (code == -3 || code == -1) {
            owner.lastBadHtml = url;
        }
    }
}
