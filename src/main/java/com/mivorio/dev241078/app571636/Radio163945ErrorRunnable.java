/*
 * Runnable that removes dialog 3 from the given Radio163945 and shows a long toast saying track
 * information could not be obtained.
 */
package com.mivorio.dev241078.app571636;

import android.widget.Toast;

final class Radio163945ErrorRunnable implements Runnable {
	final Radio163945 radio;

	Radio163945ErrorRunnable(Radio163945 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
