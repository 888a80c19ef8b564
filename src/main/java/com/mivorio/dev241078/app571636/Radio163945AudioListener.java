package com.mivorio.dev241078.app571636;

final class Radio163945AudioListener implements TrackInfoTask.Listener {
	final Radio163945 radio;
	final AudioItem item;

	Radio163945AudioListener(Radio163945 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public void onAudioInfo(AudioInfo audioInfo) {
		radio.showTrackInfo(item, audioInfo);
	}

	@Override
	public void onError(String url, int code) {
		// Only results with code -3 or -1 keep their URL in lastBadHtml; all other results
		// are ignored.
		if (code == -3 || code == -1) {
			radio.lastBadHtml = url;
		}
	}
}
