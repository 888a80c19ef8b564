/*
 * Runnable for a failed Radio163953 track-info lookup: it removes dialog 3 and shows a long
 * "unable to get track info" toast.
 */
package com.mivorio.dev241078.app571636;

import android.widget.Toast;

final class Radio163953ErrorRunnable
  implements Runnable
{
  final Radio163953 owner;
  
  Radio163953ErrorRunnable(Radio163953 owner)
  {
	  this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
