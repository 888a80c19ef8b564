package com.mivorio.dev241078.app571636;

final class Radio163953AudioListener implements TrackInfoTask.Listener {
	final Radio163953 owner;
	final AudioItem item;

	Radio163953AudioListener(Radio163953 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onAudioInfo(AudioInfo audioInfo) {
		owner.showTrackInfo(item, audioInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep their URL, as lastBadHtml. Other errors are dropped.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = url;
		}
	}
}
