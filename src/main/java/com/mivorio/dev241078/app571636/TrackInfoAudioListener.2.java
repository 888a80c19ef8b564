package com.mivorio.dev241078.app571636;

/**
 * Receives live track info results and passes them on to the
 * owning Radio163966.
 */
final class TrackInfoAudioListener implements LiveInfoTask.AudioListener {
	/**
	 * Both fields are fixed at construction, so each callback reports on the item it was created
	 * for.
	 */
	final Radio163966 owner;
	final AudioItem item;

	TrackInfoAudioListener(Radio163966 owner,
								   AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(AudioInfo trackInfo) {
		// The track info is forwarded together with the item this listener was created for.
		owner.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onError(String html, int position) {
		// Only these two codes keep the returned text.
		if ((position == -3) ||
			(position == -1)) {
			owner.lastBadHtml = html;
		}
	}

}
