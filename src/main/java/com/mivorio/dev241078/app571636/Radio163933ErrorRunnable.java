package com.mivorio.dev241078.app571636;

import android.widget.Toast;

final class Radio163933ErrorRunnable implements Runnable {
    final Radio163933 outer;

    Radio163933ErrorRunnable(Radio163933 radio163933) {
        outer = radio163933;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
