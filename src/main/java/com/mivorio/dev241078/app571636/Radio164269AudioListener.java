package com.mivorio.dev241078.app571636;

final class Radio164269AudioListener implements TrackInfoTask.Listener {
    final Radio164269 radio;
    final AudioItem item;

    Radio164269AudioListener(Radio164269 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onAudioInfo(AudioInfo ai) {
        this.radio.showTrackInfo(this.item, ai);
    }

    @Override
    public final void onError(String url, int errNo) {
        // Only error codes -1 and -3 keep the URL in lastBadHtml; other codes are dropped.
        if (errNo == -3 || errNo == -1) {
            this.radio.lastBadHtml = url;
        }
    }
}
