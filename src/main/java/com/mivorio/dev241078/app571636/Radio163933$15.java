package com.mivorio.dev241078.app571636;

final class Radio163933$15 implements AudioInfoLoader.AudioListener {
    final Radio163933 outer;

    Radio163933$15(Radio163933 radio163933, AudioItem audioitem) {
        outer = radio163933;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(AudioInfo audioinfo) {
        Radio163933.showTrackInfo(outer, item, audioinfo);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only error codes -3 and -1 record the URL in lastFailedUrl. Other codes leave it
        // unchanged.
        if (i == -3 || i == -1)
            outer.lastFailedUrl = s;
    }

    final AudioItem item;
}
