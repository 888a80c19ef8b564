/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev241078.app571636;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final MivorioActivity radio;

  TrackInfoErrorRunnable(MivorioActivity radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
