/*
 * Runnable bound to a Radio163957 activity that removes dialog 3 and shows a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev241078.app571636;

import android.widget.Toast;

final class Radio163957ErrorRunnable implements Runnable {
    final Radio163957 owner;

    Radio163957ErrorRunnable(Radio163957 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
