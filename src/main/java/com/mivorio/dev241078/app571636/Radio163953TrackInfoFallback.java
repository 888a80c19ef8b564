package com.mivorio.dev241078.app571636;

final class Radio163953TrackInfoFallback
  implements Runnable
{
  final Radio163953 outer;
  final AudioItem item;
  
  Radio163953TrackInfoFallback(Radio163953 radio, AudioItem audioItem)
  {
    outer = radio;
        item = audioItem;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearPendingTrackInfo();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
