package com.mivorio.dev241078.app571636;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between {@link #start()} and {@link #stop()};
 * the screens flip their time view in it, so a paused track's time blinks.
 */
final class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a running timer starts over. */
	void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
