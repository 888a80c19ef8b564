package com.mivorio.dev241078.app571636;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is an outside service that is not part of this build: it
 * shows no ads. The screens call it where the real network loaded an ad into their ad container
 * and where it reset its state; here both do nothing and the container stays empty.
 */
final class AdHelper {
	private AdHelper() {
	}

	/** Would load an ad into container; the stand-in leaves it empty. */
	static void loadAd(Activity activity, LinearLayout container) {
	}

	/** Would reset the network's ad state when a screen comes back; the stand-in has none. */
	static void reset() {
	}
}
