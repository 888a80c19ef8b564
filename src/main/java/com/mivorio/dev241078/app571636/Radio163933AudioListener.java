/*
 * Passes the result of a track info lookup for one AudioItem to its Radio163933 owner: info is
 * shown, and codes -3 and -1 record the URL as the last failure.
 */
package com.mivorio.dev241078.app571636;

final class Radio163933AudioListener implements TrackInfoTask.Listener {
    final Radio163933 owner;

    Radio163933AudioListener(Radio163933 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onAudioInfo(AudioInfo audioInfo) {
        owner.showTrackInfo(item, audioInfo);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1)
            owner.lastFailedUrl = url;
    }

    final AudioItem item;
}
