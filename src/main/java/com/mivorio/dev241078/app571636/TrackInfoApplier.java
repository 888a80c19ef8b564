/*
 * TrackInfoListener callback that fills Radio163960's track-info fields from a fetched TrackInfo
 * and the AudioItem, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev241078.app571636;

final class TrackInfoApplier
  implements TrackInfoListener
{
  final Radio163960 radio;
  final AudioItem item;

  TrackInfoApplier(Radio163960 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    // Without a TrackInfo, artist, album and year are blanked, while the title and description
    // still come from the item.
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // Views are updated before the change is announced and the dialog is shown.
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.notifyTrackInfoChanged();
    radio.showDialog(2);
  }
}
