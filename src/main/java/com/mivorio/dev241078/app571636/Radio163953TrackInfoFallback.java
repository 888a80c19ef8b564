/*
 * Runnable that opens dialog 2 for one AudioItem, showing only its title and description, after
 * removing dialog 3 and clearing the owner's pending track info.
 */
package com.mivorio.dev241078.app571636;

final class Radio163953TrackInfoFallback
  implements Runnable
{
  final Radio163953 owner;
  final AudioItem item;
  
  Radio163953TrackInfoFallback(Radio163953 owner, AudioItem item)
  {
    this.owner = owner;
        this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearPendingTrackInfo();
    owner.prepareTrackInfoDialog();
    // Artist, album, year and Shoutcast are blanked, so no values from an earlier item remain.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
