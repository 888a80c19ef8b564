package com.mivorio.dev241078.app571636;

import android.widget.Toast;

final class Radio163953ErrorRunnable
  implements Runnable
{
  final Radio163953 outer;
  
  Radio163953ErrorRunnable(Radio163953 radio)
  {
	  outer = radio;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
