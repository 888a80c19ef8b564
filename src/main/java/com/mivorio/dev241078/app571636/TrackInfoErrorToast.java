/*
 * Runs when a track-info lookup fails: it closes the progress dialog on the given screen and shows
 * a long toast instead of the info dialog.
 */
package com.mivorio.dev241078.app571636;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Radio163949 radio;

    TrackInfoErrorToast(Radio163949 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
