package com.mivorio.dev241078.app571636;

import android.content.Context;

/**
 * The listener's player settings.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The radio screens only stream, so the player type is always {@link PlayerType#STREAM}. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
