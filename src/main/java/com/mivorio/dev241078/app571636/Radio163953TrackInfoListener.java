package com.mivorio.dev241078.app571636;

final class Radio163953TrackInfoListener
  implements TrackInfoListener
{
  final Radio163953 outer;
  final AudioItem item;
  
  Radio163953TrackInfoListener(Radio163953 radio, AudioItem audioItem)
  {
    outer = radio;
      item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dismiss dialog 3 first, then fill the fields before dialog 2 is prepared and shown.
    outer.removeDialog(3);
    outer.clearPendingTrackInfo();
    TrackInfo info = trackInfo;
    // Without track info, only the item's own title and description are shown, and artist, album
    // and year are blanked.
    if (info != null)
    {
    	outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
      // The Shoutcast field is always cleared on both paths.
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      outer.prepareTrackInfoDialog();
      outer.showDialog(2);
      return;
    }
    else
    {
    	outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      outer.prepareTrackInfoDialog();
      outer.showDialog(2);
    }
  }
}
