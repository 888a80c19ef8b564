package com.mivorio.dev241078.app571636;

/**
 * Live-stream info listener of Radio163949 and Radio163966: hands the info to the screen it was
 * made for, and keeps the failed URL there.
 */
final class TrackInfoAudioListener implements TrackInfoTask.Listener {

    final Radio163949 radio;
    /**
     * Both fields are fixed at construction, so each callback reports on the item it was created
     * for.
     */
    final Radio163966 owner;
    final AudioItem item;

    TrackInfoAudioListener(Radio163949 radio, AudioItem item) {
        this.radio = radio;
        this.owner = null;
        this.item = item;
    }

    TrackInfoAudioListener(Radio163966 owner, AudioItem item) {
        this.radio = null;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onAudioInfo(final AudioInfo info) {
        if (this.radio != null) {
            this.radio.showTrackInfo(item, info);
        } else {
            // The track info is forwarded together with the item this listener was created for.
            this.owner.showTrackInfo(item, info);
        }
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL in lastBadHtml. All other errors are
        // ignored.
        if (errorCode == -3 ||
                errorCode == -1) {
            if (this.radio != null) {
                this.radio.lastBadHtml = url;
            } else {
                this.owner.lastBadHtml = url;
            }
        }
    }
}
