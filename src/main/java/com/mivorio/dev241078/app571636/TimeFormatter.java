package com.mivorio.dev241078.app571636;

import java.util.Locale;

/**
 * Formats a play position for the time view.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/** millis as "m:ss", or "h:mm:ss" from one hour on; e.g. 75000 gives "1:15". */
	static String format(long millis) {
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
