package com.mivorio.dev241078.app571636;

final class Radio163953AudioListener implements TrackInfoTask.Listener {
	final Radio163953 outer;
	final AudioItem item;

	Radio163953AudioListener(Radio163953 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onAudioInfo(AudioInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorDetails, int error) {
		// Only error codes -3 and -1 keep their details, as lastBadHtml. Other errors are dropped.
		if (error == -3 || error == -1) {
			outer.lastBadHtml = errorDetails;
		}
	}
}
