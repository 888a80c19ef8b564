package com.mivorio.dev241078.app571636;

final class TrackInfoAudioListener implements AudioInfoFetcher.AudioListener {

    final Radio163949 radio;
    final AudioItem item;

    TrackInfoAudioListener(Radio163949 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onAudioInfo(final AudioInfo info) {
        this.radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. All other errors are
        // ignored.
        if (errorCode == -3 ||
                errorCode == -1) {
            this.radio.lastBadHtml = msg;
        }
    }
}
