/*
 * Receives the track info looked up for one AudioItem and shows it in the owner's dialog 2, after
 * removing dialog 3 and clearing the owner's pending request. When the info is null, artist, album
 * and year are blanked, but the item's title and description are still shown.
 */
package com.mivorio.dev241078.app571636;

final class Radio163953TrackInfoListener
  implements TrackInfoListener
{
  final Radio163953 owner;
  final AudioItem item;
  
  Radio163953TrackInfoListener(Radio163953 owner, AudioItem item)
  {
    this.owner = owner;
      this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.clearPendingTrackInfo();
    // Both branches fill every field the same way, so the dialog never shows values left over from
    // an earlier item.
    if (trackInfo != null)
    {
    	owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.prepareTrackInfoDialog();
      owner.showDialog(2);
      return;
    }
    else
    {
    	owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.prepareTrackInfoDialog();
      owner.showDialog(2);
    }
  }
}
