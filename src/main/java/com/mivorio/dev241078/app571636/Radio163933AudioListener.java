package com.mivorio.dev241078.app571636;

final class Radio163933AudioListener implements TrackInfoTask.Listener {
    final Radio163933 outer;

    Radio163933AudioListener(Radio163933 radio163933, AudioItem audioitem) {
        outer = radio163933;
        item = audioitem;
    }

    @Override
    public final void onAudioInfo(AudioInfo audioinfo) {
        outer.showTrackInfo(item, audioinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the URL in lastFailedUrl. Other codes leave it
        // unchanged.
        if (i == -3 || i == -1)
            outer.lastFailedUrl = s;
    }

    final AudioItem item;
}
