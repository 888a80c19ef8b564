/*
 * Run on the owner screen, it removes the owner's dialog 3 and then shows a long toast saying the
 * track info could not be got.
 */
package com.mivorio.dev241078.app571636;

import android.widget.Toast;

final class Radio163933ErrorRunnable implements Runnable {
    final Radio163933 owner;

    Radio163933ErrorRunnable(Radio163933 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
