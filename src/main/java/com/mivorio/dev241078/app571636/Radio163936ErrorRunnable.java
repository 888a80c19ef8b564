/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev241078.app571636;

import android.widget.Toast;

final class Radio163936ErrorRunnable implements Runnable {
  final Radio163936 owner;

  Radio163936ErrorRunnable(Radio163936 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
