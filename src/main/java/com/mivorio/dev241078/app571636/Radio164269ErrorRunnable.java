/*
 * Failure path for a Radio164269 track-info lookup: it removes dialog 3, shows a long toast and
 * leaves the track-info fields untouched.
 */
package com.mivorio.dev241078.app571636;

import android.widget.Toast;

final class Radio164269ErrorRunnable implements Runnable {
    final Radio164269 radio;

    Radio164269ErrorRunnable(Radio164269 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
