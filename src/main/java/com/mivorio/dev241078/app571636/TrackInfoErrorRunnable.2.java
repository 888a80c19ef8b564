package com.mivorio.dev241078.app571636;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio163966 owner;

	TrackInfoErrorRunnable(Radio163966 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
